package app.velox.printagent.proto

/**
 * Sonda de status da impressora pelo próprio canal de impressão: monta a consulta,
 * diz quando a resposta terminou e interpreta os bytes recebidos.
 *
 * Função pura: a transferência dos bytes é do executor.
 */
object PrinterStatusQuery {

    /** Bytes a enviar para sondar a impressora. */
    fun request(protocol: PrintProtocol): ByteArray = when (protocol) {
        PrintProtocol.TSPL -> byteArrayOf()
        PrintProtocol.ZPL -> "".toByteArray(Charsets.US_ASCII)
    }

    /**
     * Indica se a resposta já chegou inteira: TSPL ao primeiro byte, ZPL após três ETX (0x03).
     */
    fun isComplete(protocol: PrintProtocol, bytes: ByteArray): Boolean = when (protocol) {
        PrintProtocol.TSPL -> bytes.isNotEmpty()
        PrintProtocol.ZPL -> bytes.count { it == 0x03.toByte() } >= 3
    }

    /**
     * Interpreta os bytes de resposta.
     * @return resumo legível + veredito: `true` = pronta para imprimir,
     *         `false` = parada, `null` = estado desconhecido ou sem resposta.
     */
    fun read(protocol: PrintProtocol, bytes: ByteArray): Reading = when (protocol) {
        PrintProtocol.TSPL -> readTspl(bytes)
        PrintProtocol.ZPL -> readZpl(bytes)
    }

    private fun readTspl(bytes: ByteArray): Reading {
        if (bytes.isEmpty()) return Reading("", "sem resposta", null)
        val b = bytes[0].toInt() and 0xFF
        val raw = "".format(b)
        if (b == 0x00) return Reading(raw, "pronta", true)
        if (b == 0x20) return Reading(raw, "imprimindo", true)
        // bit 6 (0x40) ligado: estado não decodificado
        if (b and 0x40 != 0) return Reading(raw, "estado desconhecido", null)
        val problemas = TSPL_BITS.filter { b and it.first != 0 }.map { it.second }
        return if (problemas.isEmpty()) Reading(raw, "estado desconhecido", null)
        else Reading(raw, problemas.joinToString(", "), false)
    }

    private val TSPL_BITS = listOf(
        0x01 to "cabeça aberta",
        0x02 to "papel preso",
        0x04 to "sem papel",
        0x08 to "sem ribbon",
        0x10 to "pausa",
        0x80 to "outro erro",
    )

    /**
     * Resposta ZPL em linhas CSV; usa as duas primeiras para papel, pausa e cabeça.
     */
    private fun readZpl(bytes: ByteArray): Reading {
        val texto = String(bytes, Charsets.US_ASCII)
        val linhas = Regex("").findAll(texto).map {
            it.groupValues[1].trim()
        }.toList()
        val raw = texto.replace(Regex(""), " ").trim().take(200)
        if (linhas.size < 2) return Reading(raw, "estado desconhecido", null)

        val campos1 = linhas[0].split(',').map { it.trim() }
        val campos2 = linhas[1].split(',').map { it.trim() }
        if (campos1.size < 3 || campos2.size < 3) {
            return Reading(raw, "estado desconhecido", null)
        }
        val problemas = mutableListOf<String>()
        if (campos1[1] == "1") problemas += "sem papel"            // campo 2, linha 1
        if (campos1[2] == "1") problemas += "pausa"                // campo 3, linha 1
        if (campos2[2] == "1") problemas += "cabeça aberta"        // campo 3, linha 2

        return if (problemas.isEmpty()) Reading(raw, "pronta", true)
        else Reading(raw, problemas.joinToString(", "), false)
    }

    data class Reading(val raw: String, val summary: String, val ready: Boolean?)
}
