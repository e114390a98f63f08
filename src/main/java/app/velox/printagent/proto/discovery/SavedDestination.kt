/*
 * Stored print target; only destinations with a fingerprint are auto-reconnected.
 */
package app.velox.printagent.proto.discovery

data class SavedDestination(
    val host: String,
    val port: Int,
    val fingerprint: String?,
) {
    val autoReconnect: Boolean
        get() = fingerprint != null
}
