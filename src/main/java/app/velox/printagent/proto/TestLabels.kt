/*
 * Holds one fixed test label per printer protocol as prebuilt US-ASCII bytes, and payload picks
 * one by protocol.
 */
package app.velox.printagent.proto

/**
 * Etiquetas de TESTE do botão "Testar impressora", em ZPL (203 dpi) e TSPL (203 dpi):
 * a MESMA amostra nos dois protocolos, com conteúdo legível e QR Code. Cada linha
 * termina em CRLF, inclusive a última.
 */
object TestLabels {
    private const val CRLF = "\r\n"

    private val zpl: ByteArray = listOf(
        "^XA",
        "^FO30,30^A0N,40,40^FDVALIDACHEF PRINT^FS",
        "^FO30,90^A0N,28,28^FDETIQUETA DE TESTE^FS",
        "^FO30,130^A0N,28,28^FDZPL 203 DPI^FS",
        "^FO30,180^BQN,2,6^FDQA,validachef-print-teste^FS",
        "^XZ",
    ).joinToString(CRLF, postfix = CRLF).toByteArray(Charsets.US_ASCII)

    private val tspl: ByteArray = listOf(
        "SIZE 50 mm,50 mm",
        "GAP 3 mm,0 mm",
        "DIRECTION 1",
        "CLS",
        "TEXT 30,30,\"3\",0,1,1,\"VALIDACHEF PRINT\"",
        "TEXT 30,80,\"2\",0,1,1,\"ETIQUETA DE TESTE\"",
        "TEXT 30,115,\"2\",0,1,1,\"TSPL 203 DPI\"",
        "QRCODE 30,160,L,6,A,0,\"validachef-print-teste\"",
        "PRINT 1,1",
    ).joinToString(CRLF, postfix = CRLF).toByteArray(Charsets.US_ASCII)

    /** Uma cópia da amostra no protocolo `protocol`. */
    fun payload(protocol: PrintProtocol): ByteArray =
        when (protocol) {
            // Each call gets its own copy, so a caller that changes the returned array cannot
            // alter the sample used by later calls.
            PrintProtocol.ZPL -> zpl.copyOf()
            PrintProtocol.TSPL -> tspl.copyOf()
        }
}
