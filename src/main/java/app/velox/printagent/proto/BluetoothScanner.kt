/*
 * Runs one Bluetooth discovery at a time and gives the devices it sees, de-duplicated by address,
 * to a callback. start registers a broadcast receiver, starts discovery and arms a main-thread
 * timeout. Whichever comes first, this scan's discovery-finished (one after its discovery-started,
 * since a cancelled earlier discovery reports its finish too) or the timeout, copies the results,
 * calls stop and then the callback. stop is the single teardown path: it unregisters the receiver, drops
 * pending timeouts and cancels discovery, and start calls it before reusing the shared map.
 */
package app.velox.printagent.proto

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * Bluetooth discovery flow: register a receiver for FOUND + DISCOVERY_FINISHED, start
 * discovery, and deliver results when finished or after [SAFETY_TIMEOUT_MS].
 */
class BluetoothScanner(private val context: Context) {

    private var receiver: BroadcastReceiver? = null
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Keyed by address, so a device reported several times keeps only its latest info and its
     * first-seen position.
     */
    private val found = LinkedHashMap<String, BtDeviceInfo>()

    /**
     * Start a Bluetooth scan. Returns false if BT is unavailable or discovery couldn't start.
     * [onFinished] fires once when discovery completes (or the safety timeout elapses), with the
     * de-duplicated list of devices found.
     */
    fun start(onFinished: (List<BtDeviceInfo>) -> Unit): Boolean {
        val adapter = BluetoothSupport.adapter(context) ?: return false
        stop() // ensure clean state
        found.clear()

        val r = object : BroadcastReceiver() {
            private var discovering = false

            override fun onReceive(ctx: Context, intent: Intent) {
                when (intent.action) {
                    BluetoothAdapter.ACTION_DISCOVERY_STARTED -> discovering = true

                    BluetoothDevice.ACTION_FOUND -> {
                        val device: BluetoothDevice? =
                            intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                        if (device != null) {
                            // A device whose info cannot be read is skipped instead of ending the
                            // scan.
                            runCatching { BluetoothSupport.info(device) }
                                .getOrNull()
                                ?.let { found[it.address] = it }
                        }
                    }

                    BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> if (discovering) {
                        // The results are copied before teardown, and stop unregisters this
                        // receiver, so a later broadcast cannot call onFinished a second time.
                        val list = found.values.toList()
                        stop()
                        onFinished(list)
                    }
                }
            }
        }
        receiver = r

        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        ContextCompat.registerReceiver(context, r, filter, ContextCompat.RECEIVER_EXPORTED)

        val started = try {
            if (adapter.isDiscovering) adapter.cancelDiscovery()
            adapter.startDiscovery()
        } catch (_: SecurityException) {
            false
        }
        // A failed start still removes the receiver it just registered, and no timeout is armed,
        // so onFinished is never called.
        if (!started) {
            stop()
        }

        if (started) {
            ui.postDelayed(
                {
                    // The identity check skips the timeout if this scan already finished or was
                    // replaced, so onFinished runs at most once.
                    if (receiver === r) {
                        val list = found.values.toList()
                        stop()
                        onFinished(list)
                    }
                },
                SAFETY_TIMEOUT_MS,
            )
        }
        return started
    }

    /** Stop and unregister. Idempotent. */
    fun stop() {
        receiver?.let { runCatching { context.unregisterReceiver(it) } }
        receiver = null
        // Clearing every pending message removes the current scan's safety timeout.
        ui.removeCallbacksAndMessages(null)
        BluetoothSupport.adapter(context)?.let { BluetoothSupport.cancelDiscoveryIfAllowed(context, it) }
    }

    companion object {
        /** Upper bound on a scan so a flaky radio never hangs. */
        private const val SAFETY_TIMEOUT_MS = 20_000L
    }
}
