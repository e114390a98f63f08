/*
 * Starts a system bond for one address and waits for its outcome, reporting a single boolean on
 * the caller's callback. A bond-state broadcast receiver and a main-thread timeout race to report
 * first. A local done flag lets only the first of them report. Each path calls cancel, which
 * unregisters the receiver and drops the timeout. Only one bond is tracked per instance.
 */
package app.velox.printagent.proto

import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat

/**
 * Finishes pairing for an address without leaving the app: it starts the same
 * bond the system settings would, and reports the outcome.
 */
class BluetoothBonding(private val context: Context) {

    private val ui = Handler(Looper.getMainLooper())
    private var receiver: BroadcastReceiver? = null

    /**
     * Creates a bond and reports whether the device ended up paired.
     * No adapter or no permission reads as not paired.
     */
    fun bond(address: String, timeoutMs: Long = 90_000L, onResult: (Boolean) -> Unit) {
        // Drops any earlier call's receiver and timeout, so that earlier call's onResult is never
        // delivered.
        cancel()
        val adapter = BluetoothSupport.adapter(context) ?: return onResult(false)
        val device = try {
            adapter.getRemoteDevice(address)
        } catch (_: Exception) {
            return onResult(false)
        }
        // A device that is already bonded reports true immediately, without registering anything.
        // If reading bondState throws, the device is treated as not bonded.
        if (runCatching { device.bondState }.getOrNull() == BluetoothDevice.BOND_BONDED) {
            return onResult(true)
        }

        // done limits onResult to a single call, whichever comes first: the receiver, a failed
        // start or the timeout.
        var done = false
        fun finish(success: Boolean) {
            if (done) return
            done = true
            cancel()
            onResult(success)
        }

        val r = object : BroadcastReceiver() {
            override fun onReceive(c: Context, intent: Intent) {
                val seen = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    ?: return
                // The radio broadcasts every bonding on the phone, not only ours.
                if (!seen.address.equals(address, ignoreCase = true)) return
                // Intermediate states such as BOND_BONDING match no branch and keep waiting. A
                // missing extra reads as Int.MIN_VALUE, which also matches no branch.
                when (intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, Int.MIN_VALUE)) {
                    BluetoothDevice.BOND_BONDED -> finish(true)
                    BluetoothDevice.BOND_NONE -> finish(false)
                }
            }
        }
        // The receiver is registered before createBond, so a quick state change cannot arrive
        // unseen.
        receiver = r
        ContextCompat.registerReceiver(
            context, r, IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED),
            ContextCompat.RECEIVER_EXPORTED
        )

        BluetoothSupport.cancelDiscoveryIfAllowed(context, adapter)

        val started = try {
            device.createBond()
        } catch (_: SecurityException) {
            false
        }
        // A false return from createBond means the bond never started. finish then also
        // unregisters the receiver.
        if (!started) {
            finish(false)
            return
        }
        // Give up after the timeout if no final bond state has arrived.
        ui.postDelayed(
            { finish(runCatching { device.bondState }.getOrNull() == BluetoothDevice.BOND_BONDED) },
            timeoutMs
        )
    }

    /** Stops listening; safe to call twice. */
    fun cancel() {
        receiver?.let { r -> runCatching { context.unregisterReceiver(r) } }
        receiver = null
        // Removes every pending callback on this handler. The only thing ever posted to it is the
        // bond timeout.
        ui.removeCallbacksAndMessages(null)
    }
}
