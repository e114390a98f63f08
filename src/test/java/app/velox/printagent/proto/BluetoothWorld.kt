package app.velox.printagent.proto

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.Context
import java.io.ByteArrayOutputStream
import org.robolectric.Shadows.shadowOf

/** A paired Bluetooth label printer, through Robolectric's Bluetooth shadows. */
class BluetoothWorld(private val world: AppWorld) {
    val address = "00:11:22:33:44:55"
    val adapter = (world.app.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    val device: BluetoothDevice = adapter.getRemoteDevice(address)
    val endpoint = PrinterEndpoint.Bluetooth.of(address, "Etiquetadora")!!
    private val received = ByteArrayOutputStream()

    init {
        shadowOf(world.app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName("Etiquetadora")
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED)
        shadowOf(adapter).setBondedDevices(setOf(device))
        // The app's RFCOMM client lives as long as the process: nothing of an earlier test stays warm.
        BluetoothPrinting.client(world.app).dropWarm()
        reset()
    }

    /** The one RFCOMM socket that the shadow device hands out. */
    val socket: BluetoothSocket get() = device.createRfcommSocketToServiceRecord(BluetoothSupport.SPP)

    /** Collects what the app writes on the socket, as the printer would. */
    fun listen() {
        val sink = shadowOf(socket).outputStreamSink
        Thread {
            val buf = ByteArray(1024)
            while (true) {
                val n = runCatching { sink.read(buf) }.getOrDefault(-1)
                if (n < 0) break
                synchronized(received) { received.write(buf, 0, n) }
            }
        }.apply { isDaemon = true }.start()
    }

    fun received(): ByteArray = synchronized(received) { received.toByteArray() }

    /** A fresh socket for the next connection: the shadow device hands out one until reset. */
    fun reset() = org.robolectric.util.ReflectionHelpers.setStaticField(
        org.robolectric.shadows.ShadowBluetoothDevice::class.java, "bluetoothSocket", null)

    /** The printer's reply, fed on the socket's input. */
    fun reply(bytes: ByteArray) {
        shadowOf(socket).inputStreamFeeder.apply { write(bytes); flush() }
    }

    /** A printer that is out of reach: every connect fails. */
    fun refuse() {
        shadowOf(socket).setConnectException(java.io.IOException("read failed, socket might closed or timeout"))
        socket.close()
    }

    /** Makes this phone print to the printer. */
    fun bind() = DestinationStore(world.app).useBluetooth(endpoint)
}
