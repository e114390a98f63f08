package app.velox.printagent.proto.cloud

/** One job pulled from the cloud. */
data class CloudJob(
    val id: String,
    val tenantId: String,
    val agentId: String,
    val destinationId: String?,
    val createdAt: String,
    val source: String,
    val protocol: String,
    val copies: Int,
    val encoding: String,
    val data: String,
    val byteLength: Int,
    val sha256: String,
)
