/*
 * Converts bytes to standard padded base64 text and back, and decode accepts only text that encode
 * would produce from the decoded bytes. The reverse table is filled from the alphabet in init.
 * Decode reuses encode as its final check, so the two methods must keep the same alphabet and
 * padding rules.
 */
package app.velox.printagent.proto.cloud

/**
 * Decoder base64 padrao (RFC 4648 com padding). Rejeita estritamente (retorna
 * null) texto vazio, tamanho nao multiplo de 4, caractere fora do alfabeto,
 * padding no meio, e entrada que nao reencoda para o mesmo texto.
 */
object StrictBase64 {
    private const val ALFABETO =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    // Tabela reversa: -1 marca caractere invalido, preenchida uma vez na
    // inicializacao do objeto (apos o alfabeto estar definido).
    private val DECODE = IntArray(128) { -1 }

    init {
        for (i in ALFABETO.indices) {
            DECODE[ALFABETO[i].code] = i
        }
    }

    fun encode(bytes: ByteArray): String {
        // Capacity is the exact output length, 4 characters for each started group of 3 bytes; for
        // example, 4 bytes give ((4 + 2) / 3) * 4 = 8.
        val out = StringBuilder(((bytes.size + 2) / 3) * 4)
        var i = 0
        while (i + 3 <= bytes.size) {
            val n = ((bytes[i].toInt() and 0xFF) shl 16) or
                ((bytes[i + 1].toInt() and 0xFF) shl 8) or
                (bytes[i + 2].toInt() and 0xFF)
            out.append(ALFABETO[(n shr 18) and 63])
                .append(ALFABETO[(n shr 12) and 63])
                .append(ALFABETO[(n shr 6) and 63])
                .append(ALFABETO[n and 63])
            i += 3
        }
        // One leftover byte yields 2 characters plus "==", and two leftover bytes yield 3
        // characters plus "="; for example, 5 bytes give one full group, then resto 2 and a
        // closing "=".
        val resto = bytes.size - i
        if (resto == 1) {
            val n = (bytes[i].toInt() and 0xFF) shl 16
            out.append(ALFABETO[(n shr 18) and 63])
                .append(ALFABETO[(n shr 12) and 63])
                .append("==")
        } else if (resto == 2) {
            val n = ((bytes[i].toInt() and 0xFF) shl 16) or
                ((bytes[i + 1].toInt() and 0xFF) shl 8)
            out.append(ALFABETO[(n shr 18) and 63])
                .append(ALFABETO[(n shr 12) and 63])
                .append(ALFABETO[(n shr 6) and 63])
                .append('=')
        }
        return out.toString()
    }

    fun decode(text: String): ByteArray? {
        if (text.isEmpty() || text.length % 4 != 0) return null
        // padding sempre no fim e no maximo dois "="
        val padding = when {
            text.endsWith("==") -> 2
            text.endsWith("=") -> 1
            else -> 0
        }
        val dadosAte = text.length - padding
        // Output length comes from the padding count; for example, 8 characters ending in "=="
        // give (8 / 4) * 3 - 2 = 4 bytes.
        val total = (text.length / 4) * 3 - padding
        val out = ByteArray(total)
        var saidaIdx = 0
        var i = 0
        while (i < text.length) {
            val quad = IntArray(4)
            for (j in 0 until 4) {
                val c = text[i + j]
                val posicao = i + j
                // Only the trailing padding positions may hold '='. An earlier '=' fails the table
                // lookup because it is not in the alphabet, so text like "====" is rejected.
                if (posicao >= dadosAte) {
                    // posicao de padding: tem que ser "="
                    if (c != '=') return null
                    quad[j] = 0
                } else {
                    // Keeps the index inside the 128-entry table, so non-ASCII characters are
                    // rejected before the lookup.
                    if (c.code >= 128) return null
                    val v = DECODE[c.code]
                    if (v < 0) return null
                    quad[j] = v
                }
            }
            val n = (quad[0] shl 18) or (quad[1] shl 12) or (quad[2] shl 6) or quad[3]
            // These checks stop the last group from writing the bytes that padding removed, so out
            // is never written past total.
            if (saidaIdx < total) out[saidaIdx++] = (n shr 16).toByte()
            if (saidaIdx < total) out[saidaIdx++] = (n shr 8).toByte()
            if (saidaIdx < total) out[saidaIdx++] = n.toByte()
            i += 4
        }
        // confere reencode para garantir que o comprimento bate (defesa contra
        // inputs com bits de padding nao zerados)
        if (encode(out) != text) return null
        return out
    }
}
