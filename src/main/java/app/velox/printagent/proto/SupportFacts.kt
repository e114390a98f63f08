package app.velox.printagent.proto

/**
 * Os fatos que compõem o pacote de suporte.
 */
data class SupportFacts(
    val appVersion: String,
    val versionCode: Int,
    val android: String,
    val device: String,
    val target: String,
    val agentId: String?,
    val tenantId: String?,
    val pointName: String?,
    val destination: String?,
    val protocolConfirmed: Boolean,
    val serviceRunning: Boolean,
    /** O que o OPERADOR pediu — distinto de serviceRunning, que é o que há. */
    val desiredActive: Boolean,
    val agentState: String?,
    val homePriority: String?,
    val accountEmail: String? = null,
    val agentLabel: String? = null,
    val printerSituation: String? = null,
    val heartbeatAt: String? = null,
    val pollAt: String? = null,
    val lastBatch: String? = null,
    val connection: String? = null,
)
