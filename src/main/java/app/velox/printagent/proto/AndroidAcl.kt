/*
 * Registers one receiver for the system ACL connect and disconnect broadcasts and feeds each
 * event's device address into the shared tracker. Registration uses the application context, so
 * the receiver is not tied to the calling component.
 */
package app.velox.printagent.proto

import android.annotation.SuppressLint
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import androidx.core.content.ContextCompat

/**
 * Wires ACL broadcasts into one process-wide [AclTracker] so every user of the
 * monitor shares the same state. Registration happens at most once.
 */
object AndroidAcl {
    @Volatile private var registered = false
    /**
     * Callers hand this same instance to whatever reads link state.
     */
    val tracker = AclTracker()

    @SuppressLint("MissingPermission")
    @Synchronized
    fun register(context: Context) {
        // Together with @Synchronized, this check means repeated calls from any thread register at
        // most once.
        if (registered) return
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                // Broadcasts without a device extra are ignored.
                val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                    ?: return
                // Reading the address can throw; the event is dropped then.
                val address = runCatching { device.address }.getOrNull() ?: return
                when (intent.action) {
                    BluetoothDevice.ACTION_ACL_CONNECTED -> tracker.connected(address)
                    BluetoothDevice.ACTION_ACL_DISCONNECTED -> tracker.disconnected(address)
                }
            }
        }
        runCatching {
            ContextCompat.registerReceiver(
                context.applicationContext,
                receiver,
                IntentFilter().apply {
                    addAction(BluetoothDevice.ACTION_ACL_CONNECTED)
                    addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                },
                ContextCompat.RECEIVER_EXPORTED, // ACL broadcasts come from the system
            )
            // Set only after registerReceiver returns. If registration throws, runCatching
            // swallows the failure and a later call tries again.
            registered = true
        }
    }
}
