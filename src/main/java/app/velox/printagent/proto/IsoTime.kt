/*
 * Reads the server's ISO-8601 instants ("2024-05-01T12:30:00Z", "…T09:30:00.123-03:00"); anything
 * else reads as null.
 */
package app.velox.printagent.proto

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object IsoTime {
    private val INSTANT = Regex("""(\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2})(\.\d+)?(Z|[+-]\d{2}:?\d{2})""")

    /** Epoch ms do instante, ou null quando o texto não é um instante ISO-8601 com fuso. */
    fun epochMs(iso: String?): Long? {
        val m = INSTANT.matchEntire(iso?.trim() ?: return null) ?: return null
        val (base, fraction, zone) = m.destructured
        val offset = if (zone == "Z") "+00:00" else zone.takeIf { it.contains(':') } ?: "${zone.take(3)}:${zone.drop(3)}"
        val parser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).apply { isLenient = false }
        val seconds = runCatching { parser.parse(base + offset) }.getOrNull() ?: return null
        return seconds.time + fraction.drop(1).padEnd(3, '0').take(3).ifEmpty { "0" }.toLong()
    }

    /** O instante na hora local, "dd/MM HH:mm", ou null quando não lê. */
    fun short(iso: String?): String? =
        epochMs(iso)?.let { SimpleDateFormat("dd/MM HH:mm", Locale.US).format(Date(it)) }
}
