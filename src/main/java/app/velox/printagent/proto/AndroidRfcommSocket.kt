/*
 * Forwards each RfcommSocket call unchanged to the wrapped Android Bluetooth socket, so the order
 * of connect, stream and close calls is left to the caller.
 */
package app.velox.printagent.proto

import android.bluetooth.BluetoothSocket
import java.io.InputStream
import java.io.OutputStream

/** Adapts [BluetoothSocket] to the [RfcommSocket] seam. */
internal class AndroidRfcommSocket(private val socket: BluetoothSocket) : RfcommSocket {
    override fun connect() = socket.connect()
    override fun outputStream(): OutputStream = socket.outputStream
    override fun inputStream(): InputStream = socket.inputStream
    override fun close() = socket.close()
}
