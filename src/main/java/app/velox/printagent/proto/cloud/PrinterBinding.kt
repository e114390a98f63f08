/*
 * Pairs an endpoint with its print protocol, exposing target only when the endpoint is TCP.
 */
package app.velox.printagent.proto.cloud

import app.velox.printagent.proto.PrintProtocol
import app.velox.printagent.proto.PrinterEndpoint
import app.velox.printagent.proto.Target

/**
 * A printer endpoint paired with the protocol used to print to it.
 */
data class PrinterBinding(val endpoint: PrinterEndpoint, val protocol: PrintProtocol) {
    /** The TCP target, or null for any other kind of endpoint. */
    val target: Target? get() = (endpoint as? PrinterEndpoint.Tcp)?.target

    /**
     * Wraps a bare Target in a Tcp endpoint, so target later returns it.
     */
    constructor(target: Target, protocol: PrintProtocol) : this(PrinterEndpoint.Tcp(target), protocol)
}
