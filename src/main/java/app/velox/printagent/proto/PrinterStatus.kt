/*
 * The states the printer indicator can show. Object states carry no data and compare by identity.
 * Data states carry the host, a wall-clock timestamp in milliseconds, or a message ready to
 * display, and compare by value.
 */
package app.velox.printagent.proto

/** Estado da impressora para a UI. */
sealed class PrinterStatus {
    /** Conferência em andamento. */
    object Checking : PrinterStatus()

    /** Destino respondeu. */
    data class Reachable(val host: String, val atMs: Long, val description: String?) :
        PrinterStatus()

    /** Destino digitado que não respondeu à sonda direta. */
    data class Unverified(val host: String) : PrinterStatus()

    /** Equipamento não encontrado — a mensagem é pronta para exibir. */
    data class NotFound(val message: String) : PrinterStatus()

    /** Hotspot não encontrado; [reason] diz o motivo. */
    data class NoHotspot(val reason: String) : PrinterStatus()

    /** Impressora Bluetooth não pareada. */
    object BluetoothUnpaired : PrinterStatus()

    /**
     * The Bluetooth printer did not accept the connection.
     */
    object BluetoothUnavailable : PrinterStatus()

    /** Faltou a permissão de dispositivos próximos. */
    object BluetoothPermission : PrinterStatus()

    /**
     * Bluetooth is switched off on the device.
     */
    object BluetoothOff : PrinterStatus()

    /** Nenhum destino salvo. */
    object NoDestination : PrinterStatus()
}
