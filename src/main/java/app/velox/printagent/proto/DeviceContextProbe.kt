/*
 * Builds a JSON snapshot of device conditions (battery, power exemption, screen, network, the
 * Bluetooth stack and printer link) for reporting. Each probe is wrapped so that a failure simply
 * leaves its keys out, and a value that is unknown is omitted rather than written as false. The
 * current DestinationStore binding decides whether pairing and link state are read, so they appear
 * only for a Bluetooth printer. wifiRssi is a separate public read that uses the same Wi-Fi
 * checks.
 */
package app.velox.printagent.proto

import android.Manifest
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat
import org.json.JSONObject

/**
 * The read-only device picture: power, screen, network, the Bluetooth stack,
 * and — when the binding is a classic Bluetooth printer — the link state.
 */
object DeviceContextProbe {
    /**
     * @param noticeConnected the notice channel's state, when the caller
     *   knows it — unknown (null) is omitted rather than reported as false.
     */
    fun snapshot(context: Context, noticeConnected: Boolean?): JSONObject {
        val app = context.applicationContext
        val o = JSONObject()
        // A failed battery read drops both keys; a capacity outside 0..100 keeps "charging" and
        // omits only "batteryPct".
        battery(app)?.let { (charging, pct) ->
            o.put("charging", charging)
            pct?.let { o.put("batteryPct", it) }
        }
        // Each probe fails alone: one failing system call must not drop the whole
        // snapshot.
        runCatching {
            o.put("batteryExempt", (app.getSystemService(Context.POWER_SERVICE) as PowerManager)
                .isIgnoringBatteryOptimizations(app.packageName))
        }
        runCatching {
            o.put("screenOn", (app.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive)
        }
        // With no active network the value is "none"; a Wi-Fi band is added only when its
        // frequency falls in a known range.
        network(app)?.let { (type, band) ->
            o.put("network", type)
            band?.let { o.put("wifiBand", it) }
        }
        noticeConnected?.let { o.put("noticeChannel", JSONObject().put("connected", it)) }
        bluetooth(app)?.let { o.put("bluetooth", it) }
        // The bound Bluetooth printer's link state.
        val binding = DestinationStore(app).binding()
        // A TCP binding or no binding at all leaves out the "link" key completely.
        if (binding?.endpoint is PrinterEndpoint.Bluetooth) {
            o.put("link", BluetoothPrinting.client(app).linkState())
        }
        return o
    }

    /** Signal strength of the active Wi-Fi network in dBm, or null when it is
     *  not available or out of range. */
    fun wifiRssi(context: Context): Int? = runCatching {
        // NetworkCapabilities signal strength is only read from API 29 (Q) on; older devices
        // always get null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return@runCatching null
        val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return@runCatching null
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return@runCatching null
        // Readings outside -127..0 count as unavailable, so the unspecified marker
        // Integer.MIN_VALUE becomes null.
        caps.signalStrength.takeIf { it in -127..0 }
    }.getOrNull()

    private fun battery(context: Context): Pair<Boolean, Int?>? = runCatching {
        val bm = context.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        // Sticky broadcast — no receiver, no poll.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // Any non-zero plug type counts as charging; a missing intent or extra gives false.
        val charging = (intent?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        // The range check on the next line turns unsupported or bogus capacity values into a null
        // percentage.
        val pct = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
        charging to pct.takeIf { it in 0..100 }
    }.getOrNull()

    private fun network(context: Context): Pair<String, String?>? = runCatching {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return@runCatching "none" to null
        // Wi-Fi is checked first, so a network that reports several transports, including Wi-Fi,
        // is reported as "wifi".
        when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi" to wifiBand(caps)
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular" to null
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet" to null
            else -> "other" to null
        }
    }.getOrNull()

    /** Wi-Fi band from the frequency the radio is tuned to. Below API 29 the
     *  transport info is not available, so no band is reported. */
    private fun wifiBand(caps: NetworkCapabilities): String? {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
        // transportInfo exists only from API 29, and a non-WifiInfo value gives null.
        val freq = (caps.transportInfo as? WifiInfo)?.frequency ?: return null
        // A frequency of 2437 MHz gives "2.4" and 5180 gives "5", while one between 5900 and 5925
        // matches no range and gives null.
        return when (freq) {
            in 2400..2500 -> "2.4"
            in 4900..5900 -> "5"
            in 5925..7125 -> "6"
            else -> null
        }
    }

    private fun bluetooth(context: Context): JSONObject? = runCatching {
        // A device with no adapter omits the whole "bluetooth" object rather than reporting it as
        // disabled.
        val adapter = BluetoothSupport.adapter(context) ?: return@runCatching null
        JSONObject().apply {
            val st = BluetoothSupport.state(context)
            // Every state other than READY, including those still turning on, reports enabled as
            // false.
            put("enabled", st == BtState.READY)
            // Paired state is only read when the stack is ready.
            val binding = DestinationStore(context).binding()
            val endpoint = binding?.endpoint
            if (endpoint is PrinterEndpoint.Bluetooth && st == BtState.READY) {
                put("paired", BluetoothSupport.isBonded(context, endpoint.address))
            }
            // Profile presence needs the connect permission on 12+; without it,
            // nothing is reported.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                    ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) ==
                    PackageManager.PERMISSION_GRANTED) && st == BtState.READY
            ) {
                // A failure on one profile counts as not connected, so the other profile is still
                // checked.
                val other = listOf(BluetoothProfile.A2DP, BluetoothProfile.HEADSET).any { p ->
                    @Suppress("DEPRECATION")
                    (runCatching {
                        adapter.getProfileConnectionState(p) == BluetoothProfile.STATE_CONNECTED
                    }.getOrDefault(false))
                }
                put("otherProfileConnected", other)
            }
        }
    }.getOrNull()
}
