package app.velox.printagent.proto.cloud

/** Карточка конфликтующей точки. */
data class PointConflictCard(
    val pointId: String,
    val name: String,
    val model: String?,
    val platform: String?,
    val lastSignalAt: String?,
    val signal: String,
    /** Можно ли переустановить агент. */
    val reinstall: Boolean,
    val action: String?,
    val blockedReason: String?,
)
