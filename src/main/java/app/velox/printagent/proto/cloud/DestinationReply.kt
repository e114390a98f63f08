package app.velox.printagent.proto.cloud

/** Результат подтверждения привязки. */
sealed class DestinationReply {
    /** Привязка подтверждена; [value] — сводка для success-экрана. */
    data class Confirmed(val value: DestinationConfirmation) : DestinationReply()

    /** Принтер не совпал с ожидаемым сервером; подробности в [info]. */
    data class PrinterDiffers(val info: PrinterDiffersInfo) : DestinationReply()
}
