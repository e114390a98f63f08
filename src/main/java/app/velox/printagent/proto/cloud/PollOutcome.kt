package app.velox.printagent.proto.cloud

/**
 * One poll round's result: the [status], a [message], and an optional [report].
 */
data class PollOutcome(
    val status: PollStatus,
    val message: String,
    val report: BatchReport? = null,
) {
    /** Whether the status ends the poll loop. */
    val stopPolling: Boolean
        get() = status in setOf(
            PollStatus.NOT_ENROLLED,
            PollStatus.NOT_CONFIRMED,
            PollStatus.DESTINATION_CHANGED,
            PollStatus.CONTRACT_DISABLED,
            PollStatus.CREDENTIALS_REJECTED,
        )
}
