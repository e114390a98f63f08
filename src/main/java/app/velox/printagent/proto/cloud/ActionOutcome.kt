/*
 * Models the result of a catalog action as either Ok or Failed, so callers can branch exhaustively
 * on the sealed type.
 */
package app.velox.printagent.proto.cloud

/** Resultado de uma ação do catálogo. */
sealed class ActionOutcome {
    data class Ok(
        val message: String,
        val pointName: String? = null,
        val sharedWith: List<SharedPrinterCard> = emptyList(),
        val nameConflict: PointConflictInfo? = null,
        val sharedName: SameNameInfo? = null,
        val sameName: SameNameInfo? = null,
    ) : ActionOutcome()

    /**
     * A bare failure carries only its message, because every other field defaults to null or
     * false; the extra fields are filled only when relevant.
     */
    data class Failed(
        val message: String,
        val conflict: PointConflictInfo? = null,
        val needsLogin: Boolean = false,
        val namesRequired: List<PointNameChoice>? = null,
        val printerDiffers: PrinterDiffersInfo? = null,
    ) : ActionOutcome()
}
