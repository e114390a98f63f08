/*
 * Holds a response's numeric status and its whole body as text.
 */
package app.velox.printagent.proto.cloud

data class HttpResponse(val status: Int, val body: String)
