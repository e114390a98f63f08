/*
 * Keeps one lazily built RFCOMM client per process and checks a Bluetooth endpoint's status in
 * cheap steps: platform state first, then bonding, then an optional live probe through that shared
 * client. The client is created under a lock the first time client or check needs it, and ACL
 * tracking is registered just before it is built.
 */
package app.velox.printagent.proto

import android.content.Context

/** Process-wide lazy [BluetoothRfcommClient]. */
object BluetoothPrinting {
    /**
     * Volatile so that the unlocked read in client sees a fully published instance written by
     * another thread.
     */
    @Volatile private var client: BluetoothRfcommClient? = null

    fun client(context: Context): BluetoothRfcommClient {
        client?.let { return it }
        // Double-checked: the second read inside the lock stops two racing callers from
        // registering ACL tracking twice and building two clients.
        return synchronized(this) {
            client ?: run {
                // Register ACL tracking and hand its tracker to the client.
                AndroidAcl.register(context)
                BluetoothRfcommClient(AndroidRfcommConnector(context), acl = AndroidAcl.tracker)
                    .also { client = it }
            }
        }
    }

    /**
     * Status check for a paired Bluetooth endpoint. Platform short-circuits
     * (Unsupported / NoPermission / BluetoothOff / Unpaired) never touch the radio. When
     * [connect] is true and the device is paired + BT ready, probes the device; otherwise
     * returns null.
     */
    fun check(context: Context, endpoint: PrinterEndpoint.Bluetooth, connect: Boolean): PrinterStatus? {
        when (BluetoothSupport.state(context)) {
            BtState.UNSUPPORTED -> return PrinterStatus.BluetoothUnavailable
            BtState.NO_PERMISSION -> return PrinterStatus.BluetoothPermission
            BtState.OFF -> return PrinterStatus.BluetoothOff
            BtState.READY -> Unit
        }
        if (!BluetoothSupport.isBonded(context, endpoint.address)) return PrinterStatus.BluetoothUnpaired
        if (!connect) return null // paired + BT ready, but no live probe requested
        // A failed probe becomes a status chosen by its failure kind.
        return when (val r = client(context).probe(endpoint)) {
            is TcpRawClient.ProbeResult.Reachable ->
                PrinterStatus.Reachable(endpoint.toString(), System.currentTimeMillis(), endpoint.name)
            is TcpRawClient.ProbeResult.Unreachable ->
                BluetoothMessages.status(r.kind)
        }
    }
}
