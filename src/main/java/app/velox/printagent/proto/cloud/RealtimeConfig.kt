/*
 * Holds realtime timings in milliseconds: a 25 s heartbeat, a 12 min token refresh, and reconnect
 * delays from 1 s up to 30 s.
 */
package app.velox.printagent.proto.cloud

data class RealtimeConfig(
    val heartbeatIntervalMs: Long = 25_000,
    val tokenRefreshMs: Long = 12 * 60_000,
    val reconnectBaseMs: Long = 1_000,
    val reconnectMaxMs: Long = 30_000,
)
