/*
 * Identifies a host by fetching its web root over HTTP and matching the page title against known
 * print server signatures. identify calls fetch, extracts the first title, collapses its
 * whitespace and asks KnownPrintServers for a match. A read timeout after some bytes keeps them;
 * any other exception inside fetch becomes an unidentified result instead of propagating.
 */
package app.velox.printagent.proto.discovery

import app.velox.printagent.proto.Dialer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.SocketTimeoutException

/**
 * Lê o `<title>` da página web de configuração do aparelho e tenta casá-lo
 * com uma assinatura conhecida de [KnownPrintServers].
 *
 * Tudo com timeout e defensivo: a leitura para em [maxBytes] ou no prazo.
 * Sem página web, o aparelho volta sem fingerprint, com o motivo na descrição.
 */
class HttpTitleIdentityProbe(
    private val dialer: Dialer,
    private val port: Int = 80,
    private val timeoutMs: Int = 1500,
    private val maxBytes: Int = 8 * 1024,
) : IdentityProbe {
    override fun identify(host: String): DeviceIdentity {
        val page = try {
            fetch(host)
        } catch (_: Exception) {
            return DeviceIdentity(null, "não identificado: sem página web na porta $port")
        }
        // The lazy match takes the first title, and runs of whitespace, newlines included, become
        // single spaces before trimming.
        val title = TITLE.find(page)?.groupValues?.get(1)
            ?.replace(Regex("\\s+"), " ")?.trim()
        val brand = KnownPrintServers.match(title)
        return when {
            brand != null -> DeviceIdentity(brand.fingerprint, "${brand.model} (página \"$title\")")
            // Unmatched titles are cut to 60 characters to keep the description short.
            title != null -> DeviceIdentity(null, "não identificado: página \"${title.take(60)}\"")
            else -> DeviceIdentity(null, "não identificado: página web sem título")
        }
    }

    /** Requisição HTTP/1.0 mínima com Connection: close. */
    private fun fetch(host: String): String {
        // Only the first resolved address is tried. An empty result throws, and identify reports
        // it as no web page.
        val address = dialer.resolve(host).first()
        dialer.newSocket().use { socket ->
            socket.soTimeout = timeoutMs
            socket.connect(InetSocketAddress(address, port), timeoutMs)
            val request = "GET / HTTP/1.0\r\nHost: $host\r\nUser-Agent: VeloxPrintAgent-Discovery\r\nConnection: close\r\n\r\n"
            socket.getOutputStream().apply {
                write(request.toByteArray(Charsets.US_ASCII))
                flush()
            }
            // Prazo total da leitura, além do timeout de cada read.
            val deadline = System.nanoTime() + timeoutMs * 1_000_000L
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(2048)
            val input = socket.getInputStream()
            // Stops at maxBytes, at the deadline or at end of stream. The read size is clamped so
            // the total never exceeds maxBytes, e.g. 8192 bytes arrive in four 2048-byte reads.
            while (out.size() < maxBytes && System.nanoTime() < deadline) {
                // A server that keeps the connection open ends the read with what already came.
                val read = try {
                    input.read(buffer, 0, minOf(buffer.size, maxBytes - out.size()))
                } catch (timeout: SocketTimeoutException) {
                    if (out.size() == 0) throw timeout
                    break
                }
                if (read < 0) break
                out.write(buffer, 0, read)
            }
            // ISO-8859-1 maps every byte to a character, so decoding arbitrary response bytes
            // cannot fail.
            return out.toString(Charsets.ISO_8859_1.name())
        }
    }

    private companion object {
        val TITLE = Regex("<title[^>]*>(.*?)</title>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    }
}
