/*
 * Read-side contract for per-address ACL link state and last connection time. NONE answers null to
 * everything, as if no event had ever been seen.
 */
package app.velox.printagent.proto

/**
 * Per-address BLE link state from the OS ACL events.
 *
 * Three-valued: null means no ACL event was seen for the address, which is
 * different from a link known to be down.
 */
interface AclMonitor {
    fun isUp(address: String): Boolean?

    /** nanoTime of the most recent ACL_CONNECTED for the address (null = never). */
    fun lastUpAtNs(address: String): Long?

    companion object {
        val NONE: AclMonitor = object : AclMonitor {
            override fun isUp(address: String): Boolean? = null
            override fun lastUpAtNs(address: String): Long? = null
        }
    }
}
