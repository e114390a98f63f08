package app.velox.printagent.proto.cloud

/** Что сервер показывает подтверждением. */
data class DestinationConfirmation(
    val confirmedAt: String,
    val sharedWith: List<SharedPrinterCard>,
    /** Сведения о точке с таким же именем (см. [SameNameInfo]); `null`, если их нет. */
    val sameName: SameNameInfo? = null,
    /** Имя, под которым точка подтверждена; `null`, если сервер его не прислал. */
    val pointName: String? = null,
)
