/*
 * Lets the holder send text, with a Boolean result for each send, and close the connection.
 */
package app.velox.printagent.proto.cloud

/** Handle de uma conexao aberta pelo [WsConnector]. */
interface WsHandle {
    fun send(text: String): Boolean

    fun close()
}
