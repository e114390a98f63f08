/*
 * Tells the activity's store to use the given Bluetooth endpoint as the printer.
 */
package app.velox.printagent.proto

class UseBluetoothAction(
    private val activity: SetupActivity,
    private val endpoint: PrinterEndpoint.Bluetooth
) : () -> Unit {
    override fun invoke() {
        activity.store.useBluetooth(endpoint)
    }
}
