/*
 * Lists the ACK statuses, each paired with the lowercase string that is sent over the wire.
 */
package app.velox.printagent.proto.cloud

/** Status do ACK; [wire] é o valor enviado ao Cloud. */
enum class AckStatus(val wire: String) {
    PRINTING("printing"),
    COMPLETED("completed"),
    FAILED("failed"),
}
