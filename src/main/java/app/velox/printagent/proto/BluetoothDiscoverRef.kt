/*
 * A zero-argument function reference that, when invoked, calls bluetoothDiscover on the
 * SetupActivity it was bound to.
 */
package app.velox.printagent.proto

import kotlin.jvm.internal.FunctionReferenceImpl

class BluetoothDiscoverRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SetupActivity::class.java, "bluetoothDiscover", "bluetoothDiscover()V", 0), Function0<Any?> {
    override fun invoke() {
        (this.receiver as SetupActivity).bluetoothDiscover()
    }
}
