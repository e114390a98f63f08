/*
 * The stages a cloud job passes through on this phone; a terminal stage is never left again.
 */
package app.velox.printagent.proto.cloud

/** Estado de um job no journal; [terminal] = não muda mais. */
enum class JournalState(val terminal: Boolean) {
    /** Job de outro agente ou tenant: ignorado, sem ACK. */
    FOREIGN(true),
    /** Aceito, ainda sem nenhum byte enviado. */
    ACCEPTED(false),
    /** A escrita na impressora começou. */
    WRITING(false),
    DELIVERED(true),
    UNCERTAIN(true),
    NOT_DELIVERED(true),
    /** Recusado pelo aplicativo (integridade ou protocolo): nada foi impresso. */
    REJECTED(true),
}
