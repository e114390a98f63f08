/*
 * Routes a raw print payload by endpoint type. TCP endpoints go to the client's send with their
 * target. Bluetooth endpoints get an immediate NotSent result whose message joins the failure
 * label with the endpoint text. Any result or exception on the TCP path comes straight from the
 * client.
 */
package app.velox.printagent.proto.cloud

import app.velox.printagent.proto.FailureKind
import app.velox.printagent.proto.PrinterEndpoint
import app.velox.printagent.proto.TcpRawClient

/**
 * [RawSender] sobre o [TcpRawClient]. So TCP — destino nao-TCP (ex.: Bluetooth)
 * devolve NotSent com classe `UNSUPPORTED_DESTINATION`; nunca imprime por canal
 * errado.
 */
class TcpRawSender(
    private val client: TcpRawClient = TcpRawClient(),
) : RawSender {
    override fun send(endpoint: PrinterEndpoint, payload: ByteArray): TcpRawClient.SendResult =
        when (endpoint) {
            is PrinterEndpoint.Tcp -> client.send(endpoint.target, payload)
            is PrinterEndpoint.Bluetooth -> TcpRawClient.SendResult.NotSent(
                FailureKind.UNSUPPORTED_DESTINATION,
                "${FailureKind.UNSUPPORTED_DESTINATION.label}: $endpoint",
            )
        }
}
