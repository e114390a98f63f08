/*
 * Declares a single-method sender, so callers can pass a lambda that delivers bytes to a printer
 * endpoint and returns the TCP client's result.
 */
package app.velox.printagent.proto.cloud

import app.velox.printagent.proto.PrinterEndpoint
import app.velox.printagent.proto.TcpRawClient

/** Contrato de envio bruto de bytes para uma impressora. */
fun interface RawSender {
    fun send(endpoint: PrinterEndpoint, payload: ByteArray): TcpRawClient.SendResult
}
