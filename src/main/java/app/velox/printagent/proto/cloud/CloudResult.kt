/*
 * Callers handle three cases. Because T is covariant and the failure cases use Nothing, Rejected
 * and Unreachable fit any CloudResult type.
 */
package app.velox.printagent.proto.cloud

/**
 * Outcome of a cloud call. A `Rejected` response means the cloud answered; [Unreachable] is a
 * transport failure where the outcome is unknown.
 */
sealed class CloudResult<out T> {
    data class Ok<T>(val value: T) : CloudResult<T>()

    data class Rejected(val status: Int, val kind: RejectKind, val error: String) : CloudResult<Nothing>()

    data class Unreachable(val message: String) : CloudResult<Nothing>()
}
