/*
 * A lambda can implement this single request method; transport failures surface as IOException.
 */
package app.velox.printagent.proto.cloud

import java.io.IOException

fun interface HttpTransport {
    @Throws(IOException::class)
    fun request(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String?,
    ): HttpResponse
}
