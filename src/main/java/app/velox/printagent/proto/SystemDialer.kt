/*
 * Dialer backed by the JVM's own name lookup and plain sockets.
 */
package app.velox.printagent.proto

import java.net.InetAddress
import java.net.Socket
import java.net.UnknownHostException

/** Dialer sobre a JVM real. */
object SystemDialer : Dialer {
    /**
     * Unresolvable names throw instead of returning an empty list.
     */
    @Throws(UnknownHostException::class)
    override fun resolve(host: String): List<InetAddress> =
        InetAddress.getAllByName(host).toList()

    override fun newSocket(): Socket = Socket()
}
