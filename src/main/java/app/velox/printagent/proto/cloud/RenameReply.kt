/*
 * Models the two outcomes of a rename, so callers can branch exhaustively with when over the
 * sealed subclasses.
 */
package app.velox.printagent.proto.cloud

/**
 * Resposta ao renomear. [Renamed] carrega o nome do ponto e o aparelho
 * homônimo se houver; [PrinterDiffers] carrega os aparelhos com o mesmo nome.
 */
sealed class RenameReply {
    /**
     * Both fields are nullable, so a rename may report neither a point name nor same-name
     * information.
     */
    data class Renamed(val pointName: String?, val sameName: SameNameInfo?) : RenameReply()
    data class PrinterDiffers(val info: PrinterDiffersInfo) : RenameReply()
}
