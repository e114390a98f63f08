/*
 * Decides whether a TCP port accepts connections by attempting a raw connect through the given
 * dialer, bounded by a fixed connect timeout.
 */
package app.velox.printagent.proto.discovery

import app.velox.printagent.proto.Dialer
import app.velox.printagent.proto.Target
import app.velox.printagent.proto.TcpRawClient

/**
 * A [PortProber] that probes a TCP connect through the [Dialer] with the given connect timeout.
 * Open iff the probe is reachable.
 */
class TcpConnectProber(
    private val dialer: Dialer,
    private val connectTimeoutMs: Int,
) : PortProber {
    /**
     * Builds a fresh client on every call; any probe result other than Reachable counts as closed.
     */
    override fun isOpen(host: String, port: Int): Boolean =
        TcpRawClient(dialer)
            .probe(Target(host, port), TcpRawClient.Options(connectTimeoutMs))
            .let { it is TcpRawClient.ProbeResult.Reachable }
}
