package app.velox.printagent.proto.cloud

/**
 * Resultado da validacao de integridade do payload.
 */
sealed class Validation {
    /** Payload aceito, com os bytes a imprimir. */
    data class Printable(val bytes: ByteArray) : Validation()

    /** Rejeitado, com motivo e detalhe. */
    data class Rejected(val reason: RejectReason, val detail: String) : Validation()
}
