/*
 * Maps each loop rejection reason to an optional ACK prefix; only protocol mismatch and payload
 * integrity carry one.
 */
package app.velox.printagent.proto.cloud

/**
 * Por que o loop rejeita. [ackPrefix] é o prefixo do ACK do motivo,
 * ou null quando o motivo não tem um.
 */
enum class RejectReason(val ackPrefix: String?) {
    FOREIGN_AGENT(null), FOREIGN_TENANT(null),
    PROTOCOL_MISMATCH("PROTOCOL_MISMATCH"), PAYLOAD_INTEGRITY("PAYLOAD_INTEGRITY"),
}
