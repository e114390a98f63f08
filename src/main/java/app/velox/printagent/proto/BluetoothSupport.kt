/*
 * Wraps the platform Bluetooth adapter behind calls that check runtime permissions by SDK level
 * and turn a missing adapter or a SecurityException into a plain result. state is the readiness
 * gate used by status checks. bonded, isBonded and info read paired devices, and info copies a
 * device into a BtDeviceInfo, reading each field separately. From SDK 31 the scan and connect
 * permissions replace the location permission.
 */
package app.velox.printagent.proto

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import java.util.UUID

/**
 * Bluetooth endpoint support. Runtime permissions are checked at the point of use, before the
 * adapter is touched.
 */
object BluetoothSupport {

    /** Standard SPP UUID for raw-over-Bluetooth printing. */
    val SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

    /** Runtime perms needed to connect to a paired device. */
    fun connectPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) arrayOf(Manifest.permission.BLUETOOTH_CONNECT) else emptyArray()

    /** Runtime perms needed to scan/discover. On SDK<31 scanning needs location; BLUETOOTH_SCAN+CONNECT on SDK 31+. */
    fun scanPermissions(): Array<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /** The [perms] not yet granted to [context]. Empty ⇒ all granted. */
    fun missing(context: Context, perms: Array<String>): Array<String> =
        perms.filter {
            // For example, on SDK 31 with only BLUETOOTH_CONNECT granted, passing
            // scanPermissions() returns just BLUETOOTH_SCAN, and an empty input returns an empty
            // array.
            ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()

    /** True when BLUETOOTH_CONNECT is granted (or N/A on SDK<31). */
    fun hasConnect(context: Context): Boolean = missing(context, connectPermissions()).isEmpty()

    /** Adapter or null when unsupported/unavailable; never throws. */
    fun adapter(context: Context): BluetoothAdapter? = runCatching {
        (context.applicationContext.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter
    }.getOrNull()

    /** Platform gates, so a missing permission never looks like a broken endpoint. */
    fun state(context: Context): BtState {
        // The checks run in order: no adapter wins over a missing permission, and the permission
        // check comes before isEnabled, so the adapter is read only with CONNECT held. The catch
        // still maps a late SecurityException to NO_PERMISSION.
        val adapter = adapter(context) ?: return BtState.UNSUPPORTED
        if (!hasConnect(context)) return BtState.NO_PERMISSION
        return try {
            if (adapter.isEnabled) BtState.READY else BtState.OFF
        } catch (_: SecurityException) {
            BtState.NO_PERMISSION
        }
    }

    /** Bonded devices for the picker; empty unless ready. SecurityException-guarded. */
    fun bonded(context: Context): List<BtDeviceInfo> {
        // Any state other than READY, including a missing permission, gives an empty list instead
        // of an error.
        if (state(context) != BtState.READY) return emptyList()
        return try {
            val bonded: Set<BluetoothDevice> = adapter(context)?.bondedDevices ?: emptySet()
            bonded.map { info(it) }
        } catch (_: SecurityException) {
            emptyList()
        }
    }

    /**
     * True only when [address] is currently bonded. Does not discover or open a link. `false`
     * when there is no adapter or the lookup fails. Never throws.
     */
    fun isBonded(context: Context, address: String): Boolean = try {
        // A null adapter or device makes the comparison false, and a malformed address makes
        // getRemoteDevice throw, which the catch also turns into false.
        adapter(context)?.getRemoteDevice(address)?.bondState == BluetoothDevice.BOND_BONDED
    } catch (_: Exception) {
        false // invalid address / no permission => treat as not-bonded
    }

    /**
     * Each property is read in its own runCatching, so one unreadable field falls back to null, -1
     * or false and the device keeps its address.
     */
    @SuppressLint("MissingPermission")
    fun info(d: BluetoothDevice) = BtDeviceInfo(
        address = d.address,
        name = runCatching { d.name }.getOrNull(),
        majorClass = runCatching { d.bluetoothClass?.majorDeviceClass }.getOrNull() ?: -1,
        uuids = runCatching { d.uuids?.map { it.uuid.toString() } }.getOrNull(),
        bonded = runCatching { d.bondState == BluetoothDevice.BOND_BONDED }.getOrDefault(false),
    )

    /**
     * Stop an in-flight discovery only when BLUETOOTH_SCAN is held (or not required below SDK 31);
     * failures are ignored.
     */
    fun cancelDiscoveryIfAllowed(context: Context, adapter: BluetoothAdapter) {
        // Below SDK 31 there is no scan permission, so on those versions cancelling is always
        // attempted.
        val scanAllowed = Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            missing(context, arrayOf(Manifest.permission.BLUETOOTH_SCAN)).isEmpty()
        if (scanAllowed) runCatching { if (adapter.isDiscovering) adapter.cancelDiscovery() }
    }
}
