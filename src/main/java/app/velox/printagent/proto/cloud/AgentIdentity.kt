/*
 * Holds the target and credentials of one cloud contract and round-trips them through a JSON
 * string for local storage; fromJson returns null instead of throwing on bad input.
 */
package app.velox.printagent.proto.cloud

import org.json.JSONObject

/**
 * Identidade de UM contrato no Cloud Velox, serializável em JSON para
 * persistência local. [toString] nunca mostra o token.
 */
data class AgentIdentity(
    val targetKey: String,
    val serverUrl: String,
    val agentId: String,
    val tenantId: String,
    val token: String,
    val artifactContract: String,
    val printingPointId: String?,
    /** Nome do ponto; vazio no JSON é lido como ausente. */
    val printingPointName: String? = null,
) {
    /**
     * Overrides the data-class default, which would print every field, so that logging an identity
     * never exposes the token.
     */
    override fun toString() =
        "AgentIdentity(target=$targetKey, agent=$agentId, tenant=$tenantId, " +
            "contract=$artifactContract, token=***)"

    /**
     * Writes absent point fields as explicit JSON null, which fromJson checks with isNull to
     * restore them as null.
     */
    fun toJson(): String = org.json.JSONObject()
        .put("targetKey", targetKey)
        .put("serverUrl", serverUrl)
        .put("agentId", agentId)
        .put("tenantId", tenantId)
        .put("token", token)
        .put("artifactContract", artifactContract)
        .put("printingPointId", printingPointId ?: JSONObject.NULL)
        .put("printingPointName", printingPointName ?: JSONObject.NULL)
        .toString()

    companion object {
        // A missing required key or malformed JSON makes JSONObject or getString throw, and the
        // catch turns that into null.
        fun fromJson(json: String): AgentIdentity? = try {
            val o = org.json.JSONObject(json)
            // A stored empty printingPointName comes back as null through ifEmpty, but an empty
            // printingPointId stays an empty string.
            AgentIdentity(
                targetKey = o.getString("targetKey"),
                serverUrl = o.getString("serverUrl"),
                agentId = o.getString("agentId"),
                tenantId = o.getString("tenantId"),
                token = o.getString("token"),
                artifactContract = o.getString("artifactContract"),
                printingPointId = if (o.isNull("printingPointId")) null
                    else o.getString("printingPointId"),
                printingPointName = if (o.isNull("printingPointName")) null
                    else o.optString("printingPointName").ifEmpty { null },
            )
        } catch (e: Exception) {
            null
        }
    }
}
