/*
 * Maps a FailureKind to the Portuguese message shown when a Bluetooth print was not sent, and to
 * the printer status recorded for that failure. Both use the same fixed set of specific kinds and
 * an else branch for every other kind.
 */
package app.velox.printagent.proto

/** pt-BR copy for Bluetooth print failures. */
object BluetoothMessages {
    /**
     * Every specific message except the no-Bluetooth one ends by saying nothing was printed, and
     * the fallback also says that retrying is possible.
     */
    fun notSent(kind: FailureKind): String = when (kind) {
        FailureKind.BLUETOOTH_OFF ->
            "O Bluetooth do celular está desligado. Ative o Bluetooth e tente de novo. Nada foi impresso."
        FailureKind.PERMISSION_DENIED ->
            "Permita o acesso a dispositivos próximos para o MesaNova falar com a impressora. Nada foi impresso."
        FailureKind.NOT_PAIRED ->
            "A impressora não está pareada com este celular. Configure a impressora Bluetooth de novo. Nada foi impresso."
        FailureKind.BLUETOOTH_UNAVAILABLE ->
            "Este celular não tem Bluetooth disponível. Use a impressora pela rede Wi-Fi."
        FailureKind.DEVICE_BUSY ->
            "A impressora está ocupada com outro envio. Aguarde alguns segundos e tente de novo. Nada foi impresso."
        else ->
            "Impressora indisponível: confira se ela está ligada, perto do celular e sem outro celular conectado. Nada foi impresso; pode tentar de novo."
    }

    /** Printer-level status for a failure kind (null for a busy device). */
    fun status(kind: FailureKind): PrinterStatus? = when (kind) {
        FailureKind.BLUETOOTH_OFF -> PrinterStatus.BluetoothOff
        FailureKind.PERMISSION_DENIED -> PrinterStatus.BluetoothPermission
        FailureKind.NOT_PAIRED -> PrinterStatus.BluetoothUnpaired
        // A busy device yields no status, so BluetoothPrinting.check returns null for it, just as
        // it does when no probe is requested, rather than marking the printer unavailable.
        FailureKind.DEVICE_BUSY -> null
        else -> PrinterStatus.BluetoothUnavailable
    }
}
