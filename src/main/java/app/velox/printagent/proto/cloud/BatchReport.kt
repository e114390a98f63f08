package app.velox.printagent.proto.cloud

/**
 * Aggregated outcome of one batch.
 */
data class BatchReport(
    var printed: Int = 0,
    var notDelivered: Int = 0,
    var uncertain: Int = 0,
    var rejected: Int = 0,
    var foreign: Int = 0,
    var duplicatesSkipped: Int = 0,
    var malformedWithoutId: Int = 0,
    var acksPending: Int = 0
)
