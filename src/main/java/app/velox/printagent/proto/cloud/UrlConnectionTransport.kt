/*
 * Performs one blocking HTTP request per call and turns the reply into a status plus UTF-8 text.
 * Each call opens its own connection, sets it up fully before any I/O and disconnects in finally.
 * No connection state is shared between calls.
 */
package app.velox.printagent.proto.cloud

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * [HttpTransport] sobre [HttpURLConnection]. Nao segue redirect. Body e
 * lido/escrito em UTF-8 explicito. Erro HTTP (4xx/5xx) NAO e excecao: devolve a
 * [HttpResponse] com o status. Excecao so de rede/IO (DNS, connect, read timeout).
 */
class UrlConnectionTransport(
    private val connectTimeoutMs: Int = 10_000,
    private val readTimeoutMs: Int = 20_000,
) : HttpTransport {

    @Throws(IOException::class)
    override fun request(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String?,
    ): HttpResponse {
        val conexao = URL(url).openConnection() as HttpURLConnection
        return try {
            conexao.apply {
                requestMethod = method
                connectTimeout = connectTimeoutMs
                readTimeout = readTimeoutMs
                instanceFollowRedirects = false
                useCaches = false
                headers.forEach { (nome, valor) -> setRequestProperty(nome, valor) }
                // Content-Type is set after the caller's headers, so it replaces any value the
                // caller passed. Every property is set before outputStream is opened for the body.
                if (body != null) {
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                }
            }
            val status = conexao.responseCode
            // Statuses 200..399 read the normal stream and all others read the error stream. 3xx
            // stays in the first branch because redirects are not followed. A null errorStream
            // gives an empty body.
            val stream = if (status in 200..399) conexao.inputStream else conexao.errorStream
            val texto = stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: ""
            HttpResponse(status, texto)
        } finally {
            conexao.disconnect()
        }
    }
}
