/*
 * A single-method interface, so a lambda can serve as the cancel handle.
 */
package app.velox.printagent.proto.cloud

/** Cancellation handle for a running operation. */
fun interface Cancellable {
    fun cancel()
}
