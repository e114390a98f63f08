/*
 * Opens the realtime websocket with OkHttp and reports its events.
 */
package app.velox.printagent.proto.cloud

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * Adapts OkHttp's websocket to the WsConnector and WsEvents pair: open and each text message go
 * straight to events, a normal close and a failure both end in events.onClosed with a readable
 * reason, and the returned WsHandle passes send and close to the socket.
 */
class OkHttpWsConnector(private val client: OkHttpClient = OkHttpClient()) : WsConnector {
    override fun connect(url: String, events: WsEvents): WsHandle {
        val ws = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = events.onOpen()
            override fun onMessage(webSocket: WebSocket, text: String) = events.onMessage(text)
            // Answers the peer's close with normal code 1000 so the close handshake finishes and
            // onClosed reports it.
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                webSocket.close(1000, null)
            }
            override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = events.onClosed("$code $reason")
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
                events.onClosed("${t.javaClass.simpleName}: ${t.message}")
        })
        return object : WsHandle {
            override fun send(text: String) = ws.send(text)
            override fun close() {
                ws.close(1000, null)
            }
        }
    }
}
