package app.velox.printagent.proto

/**
 * Android-free snapshot of a Bluetooth device, produced by [BluetoothSupport.info].
 *
 * [majorClass] is `BluetoothClass.Device.Major.*`, or -1 for unknown.
 * [uuids] is null when unavailable or unreadable.
 */
data class BtDeviceInfo(
    val address: String,
    val name: String?,
    val majorClass: Int,
    val uuids: List<String>?,
    val bonded: Boolean,
)
