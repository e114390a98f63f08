package app.velox.printagent.proto.cloud

/** Polling, heartbeat and retry timings for a session. */
data class SessionConfig(
    val pollIntervalMs: Long = 10_000L,
    val idlePollIntervalMs: Long = 5_000L,
    val activePollIntervalMs: Long = 2_000L,
    val activeWindowMs: Long = 60_000L,
    val realtimeIdlePollIntervalMs: Long = 15_000L,
    val pollRetryMaxMs: Long = 30_000L,
    val heartbeatIntervalMs: Long = 300_000L,
    val retryBaseMs: Long = 15_000L,
    val retryMaxMs: Long = 120_000L,
    val batchLimit: Int = 5,
)
