package app.velox.printagent.proto.cloud

/**
 * A point enrollment refused because the requested name is already in use, with the
 * existing points as [cards].
 */
data class PointConflictInfo(
    val refused: Boolean,
    val requestedName: String,
    val cards: List<PointConflictCard>,
    /** Whether the refusal offers sharing the existing point instead. */
    val share: Boolean = false,
    /** The account's devices already using the requested point name. */
    val devices: List<SameNameDevice> = emptyList(),
    /** Discriminant of the conflict; defaults to "name_in_use". */
    val kind: String = "name_in_use",
)
