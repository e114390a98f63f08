/*
 * Decides whether an RFCOMM link to a printer address can be opened, and returns either a refusal
 * reason or an unconnected socket. Checks run from cheapest to most specific: radio support,
 * permission and power state, then the adapter, then address syntax, then the bond. Each failure
 * maps to one FailureKind with its label as the message. Discovery is cancelled before the socket
 * is created. The socket comes back unconnected, so the caller must call connect() on it and close
 * it afterwards.
 */
package app.velox.printagent.proto

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import java.io.IOException

class AndroidRfcommConnector(context: Context) : RfcommConnector {

    private val app = context.applicationContext

    @SuppressLint("MissingPermission")
    @Throws(IOException::class)
    override fun prepare(address: String): RfcommPrepared {
        // Any other state, such as the radio being on, falls through. An adapter is only fetched
        // after these checks pass.
        when (BluetoothSupport.state(app)) {
            BtState.UNSUPPORTED -> return RfcommPrepared.Refused(
                FailureKind.BLUETOOTH_UNAVAILABLE, FailureKind.BLUETOOTH_UNAVAILABLE.label)
            BtState.NO_PERMISSION -> return RfcommPrepared.Refused(
                FailureKind.PERMISSION_DENIED, FailureKind.PERMISSION_DENIED.label)
            BtState.OFF -> return RfcommPrepared.Refused(
                FailureKind.BLUETOOTH_OFF, FailureKind.BLUETOOTH_OFF.label)
            else -> Unit
        }

        val adapter = BluetoothSupport.adapter(app)
            ?: return RfcommPrepared.Refused(
                FailureKind.BLUETOOTH_UNAVAILABLE, FailureKind.BLUETOOTH_UNAVAILABLE.label)

        // Still sanitise first, before any native Bluetooth parsing sees the value.
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            // Android's check accepts only the colon-separated form with uppercase hex, so a
            // lowercase address is refused here and is reported as NOT_PAIRED.
            return RfcommPrepared.Refused(
                FailureKind.NOT_PAIRED, FailureKind.NOT_PAIRED.label + ": endereço inválido")
        }
        val device = adapter.getRemoteDevice(address)

        // Fail fast when the device is not paired: unpaired is NOT_PAIRED,
        // not a connection failure. This path never bonds on its own.
        if (device.bondState != BluetoothDevice.BOND_BONDED) {
            return RfcommPrepared.Refused(
                FailureKind.NOT_PAIRED,
                FailureKind.NOT_PAIRED.label + " (${BluetoothIds.suffix(address)})")
        }

        // Cancels any running discovery, which would otherwise compete with the connection the
        // caller is about to make.
        BluetoothSupport.cancelDiscoveryIfAllowed(app, adapter)

        // The socket targets the SPP service record. Creating it can throw IOException, which is
        // why prepare is declared @Throws.
        val socket = device.createRfcommSocketToServiceRecord(BluetoothSupport.SPP)
        return RfcommPrepared.Ready(AndroidRfcommSocket(socket))
    }
}
