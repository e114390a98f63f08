package app.velox.printagent.proto

/** Platform Bluetooth state, as reported by [BluetoothSupport.state]. */
enum class BtState { UNSUPPORTED, NO_PERMISSION, OFF, READY }
