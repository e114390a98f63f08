/*
 * Opens a websocket to url that reports to events, and returns its handle.
 */
package app.velox.printagent.proto.cloud

/** Conector de websocket (injetavel). */
interface WsConnector {
    fun connect(url: String, events: WsEvents): WsHandle
}
