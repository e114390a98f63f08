/*
 * Groups agent and host status fields in one value type; only hostname, osVersion and agentVersion
 * are required, and the rest default to null, empty lists or zero.
 */
package app.velox.printagent.proto.cloud

import org.json.JSONObject

data class HeartbeatInfo(
    val hostname: String?,
    val osVersion: String?,
    val agentVersion: String?,
    val uptimeSeconds: Long? = null,
    val printerNames: List<String> = emptyList(),
    val jobsProcessedSinceStart: Int = 0,
    val lastError: String? = null,
    val deviceKey: String? = null,
    val device: JSONObject? = null,
    val deviceName: String? = null,
    val capabilities: List<String> = emptyList(),
)
