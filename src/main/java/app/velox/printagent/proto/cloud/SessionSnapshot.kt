package app.velox.printagent.proto.cloud

/** Snapshot of session state; carries no tokens or credential material. */
data class SessionSnapshot(
    val state: AgentState,
    val message: String,
    val running: Boolean,
    val announcedOnline: Boolean,
    val lastHeartbeatOkAtMs: Long?,
    val lastPollOkAtMs: Long?,
    val uncertainJobIds: Set<String>,
    val lastReport: BatchReport?,
    val realtimeConnected: Boolean = false,
)
