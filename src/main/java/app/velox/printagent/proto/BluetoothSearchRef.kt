/*
 * A zero-argument function reference that, when invoked, calls bluetoothSearch on its bound
 * SetupActivity receiver.
 */
package app.velox.printagent.proto

import kotlin.jvm.internal.FunctionReferenceImpl

class BluetoothSearchRef(receiver: Any?) : FunctionReferenceImpl(0, receiver, SetupActivity::class.java, "bluetoothSearch", "bluetoothSearch()V", 0), Function0<Any?> {
    override fun invoke() {
        (this.receiver as SetupActivity).bluetoothSearch()
    }
}
