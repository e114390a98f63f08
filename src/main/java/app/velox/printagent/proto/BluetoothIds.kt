/*
 * Validates Bluetooth MAC addresses and hides them for display. suffix drops the colons and keeps
 * the last four hex digits. redact matches addresses case-insensitively and uppercases each match
 * before shortening it.
 */
package app.velox.printagent.proto

/**
 * Bluetooth MAC address handling.
 *
 * Addresses are shown in a redacted form only (`…5F1A`), never as the full address.
 */
object BluetoothIds {

    private val ADDRESS = Regex("^([0-9A-F]{2}:){5}[0-9A-F]{2}$")

    /** Accepts only a canonical MAC, returning it uppercased; anything else is null. */
    fun normalize(address: String?): String? {
        // For example, " aa:bb:cc:dd:ee:ff " becomes "AA:BB:CC:DD:EE:FF". Dashes, missing colons
        // or wrong lengths give null.
        val value = address?.trim()?.uppercase() ?: return null
        return value.takeIf { it.matches(ADDRESS) }
    }

    /** Redacted, display-safe form: `…5F1A`. */
    fun suffix(address: String): String = "…" + address.replace(":", "").takeLast(4)

    /** Rewrites every MAC in free text to its redacted form. */
    fun redact(text: String): String =
        text.replace(Regex("(?i)\\b([0-9A-F]{2}:){5}[0-9A-F]{2}\\b")) { suffix(it.value.uppercase()) }
}
