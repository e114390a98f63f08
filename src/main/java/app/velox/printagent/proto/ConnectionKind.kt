/*
 * Each value carries the user-facing text for its transport.
 */
package app.velox.printagent.proto

/** Transport the app can use to reach a printer. */
enum class ConnectionKind(val label: String) {
    WIFI("Wi-Fi / rede"),
    BLUETOOTH("Bluetooth"),
}
