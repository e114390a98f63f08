/*
 * Callbacks for one websocket connection: opening, each text message, and closing with a reason.
 */
package app.velox.printagent.proto.cloud

/** Eventos de uma conexao websocket. */
interface WsEvents {
    fun onOpen()

    fun onMessage(text: String)

    fun onClosed(reason: String)
}
