/*
 * Holds the fixed texts for the printer status test and turns a BluetoothRfcommClient.StatusAnswer
 * into a line for the user plus a readiness flag. describe branches on the kind of answer. No
 * connection gives false, no reply gives null, and a reply is parsed by PrinterStatusQuery.read
 * and formatted for its protocol.
 */
package app.velox.printagent.proto

import java.util.Locale

/**
 * Textos e resultado do teste de resposta de estado da impressora.
 */
object StatusTest {
    const val TITLE = "Testar resposta de estado"
    const val HELP =
        "Pergunta à impressora como ela está, sem imprimir."
    const val ONLY_BLUETOOTH = "Disponível para impressora Bluetooth."

    /**
     * Linha para o usuário e se a impressora está pronta
     * (`null` quando ela não respondeu).
     */
    fun describe(
        protocol: PrintProtocol,
        answer: BluetoothRfcommClient.StatusAnswer,
    ): Pair<String, Boolean?> = when (answer) {
        is BluetoothRfcommClient.StatusAnswer.NotConnected ->
            (
                "Não conectou: " +
                    BluetoothMessages.notSent(answer.kind)
            ) to false

        is BluetoothRfcommClient.StatusAnswer.NoAnswer ->
            (
                "Não respondeu em ${seconds(answer.waitedMs)}: " +
                    "esta impressora fica no modo de sempre."
            ) to null

        is BluetoothRfcommClient.StatusAnswer.Answered -> {
            val reading = PrinterStatusQuery.read(protocol, answer.bytes)
            // TSPL lines show the raw reply before the summary, while other protocols show only
            // the summary.
            val line = if (protocol == PrintProtocol.TSPL) {
                "Respondeu ${reading.raw}: " +
                    "${reading.summary}."
            } else {
                "Respondeu: ${reading.summary}."
            }
            val detail = " (em ${seconds(answer.replyMs)})"
            // Only ZPL adds the raw reply on its own line, and only when that reply isn't empty.
            val raw =
                if (protocol == PrintProtocol.ZPL && reading.raw.isNotEmpty()) {
                    "\nResposta: ${reading.raw}"
                } else {
                    ""
                }
            "$line$detail$raw" to reading.ready
        }
    }

    /**
     * Uses the Brazilian locale, so 1500 ms becomes "1,5 s" with a comma as the decimal separator.
     */
    private fun seconds(ms: Long) =
        "%.1f s".format(Locale("pt", "BR"), ms / 1000.0)
}
