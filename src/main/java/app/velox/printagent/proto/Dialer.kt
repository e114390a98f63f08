/*
 * Abstracts name resolution and socket creation for outgoing connections, so callers can inject
 * their own implementation.
 */
package app.velox.printagent.proto

import java.io.IOException
import java.net.InetAddress
import java.net.Socket

/** Resolve + dial, kept separate so callers can substitute their own. */
interface Dialer {
    @Throws(IOException::class)
    fun resolve(host: String): List<InetAddress>

    @Throws(IOException::class)
    fun newSocket(): Socket
}
