package app.velox.printagent.proto

import app.velox.printagent.proto.cloud.AgentState

/** Inputs describing the current state of the home screen. Plain input, no Android types. */
data class HomeInputs(
    val buildReady: Boolean,
    val linked: Boolean,
    val state: AgentState?,
    val stateMessage: String?,
    val desiredActive: Boolean,
    val protocolConfirmed: Boolean,
    /** Whether an existing protocol confirmation still matches the current destination. */
    val destinationMatchesConfirmation: Boolean,
    val printer: PrinterStatus,
    val uncertainCount: Int,
    /** Whether the background service is running. */
    val serviceRunning: Boolean = false,
    /** Whether a choice is waiting for the operator's answer. */
    val choicePending: Boolean = false,
    /** The kind of connection behind [state], if known. */
    val connection: ConnectionKind? = null,
    /** Current time in milliseconds, or null. */
    val nowMs: Long? = null,
)
