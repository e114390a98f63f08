package app.velox.printagent.proto.cloud

/** Retry do ACK: atrasos das tentativas em linha e limite total de tentativas. */
data class AckRetryPolicy(
    val inlineDelaysMs: List<Long> = listOf(0L, 500L, 1500L),
    val maxTotalAttempts: Int = 20,
)
