/*
 * Turns a platform device id into a stable key by SHA-256 hashing it behind a fixed prefix; ids
 * that are empty or in the known set give null.
 */
package app.velox.printagent.proto

import java.security.MessageDigest

/**
 * The device's stable identity: the platform id, SHA-256'd together with a
 * fixed prefix, so the raw id is not exposed.
 */
object DeviceKey {
    private const val PREFIX = "velox-print-device-v1|"

    /** Platform ids that don't identify a single device. */
    private val KNOWN_BROKEN = setOf(
        "9774d56d682e549c",
        "0000000000000000",
    )

    /** Hex SHA-256 key, or null when the platform id is missing, blank or one of
     *  the known broken values. */
    fun fromPlatformId(platformId: String?): String? {
        // Trimming and lowercasing make case and whitespace variants of one id hash to the same
        // key.
        val id = platformId?.trim()?.lowercase()
        if (id.isNullOrEmpty() || id in KNOWN_BROKEN) return null
        val digest = MessageDigest.getInstance("SHA-256")
            .digest((PREFIX + id).toByteArray(Charsets.UTF_8))
        // Negative bytes format as unsigned two-digit hex, so the 32-byte digest always gives 64
        // characters.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
