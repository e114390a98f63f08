/*
 * NOT_ENROLLED through CREDENTIALS_REJECTED stop polling in PollOutcome; the other three don't.
 */
package app.velox.printagent.proto.cloud

/** The status of one poll round. */
enum class PollStatus {
    PROCESSED,
    NOT_ENROLLED,
    NOT_CONFIRMED,
    DESTINATION_CHANGED,
    CONTRACT_DISABLED,
    CREDENTIALS_REJECTED,
    UNREACHABLE,
    SERVER_ERROR,
}
