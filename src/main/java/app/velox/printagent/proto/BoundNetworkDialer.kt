/*
 * Resolves host names and creates unconnected sockets through one given Network, so both DNS and
 * traffic go over that network instead of the default one.
 */
package app.velox.printagent.proto

import android.net.Network
import java.net.InetAddress
import java.net.Socket

/**
 * Socket/DNS factory bound to a given [Network].
 *
 * `newSocket()` returns an unconnected socket (`Network.getSocketFactory().createSocket()`), so
 * the caller controls the connect and its timeout.
 */
class BoundNetworkDialer(private val network: Network) : Dialer {
    override fun resolve(host: String): List<InetAddress> = network.getAllByName(host).toList()

    override fun newSocket(): Socket = network.socketFactory.createSocket()
}
