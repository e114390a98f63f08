/*
 * One journal line: the latest known state of a job and of its ACK, kept as a JSON line.
 */
package app.velox.printagent.proto.cloud

import org.json.JSONObject

data class JournalEntry(
    val jobId: String,
    val state: JournalState,
    val updatedAtMs: Long,
    val ackStatus: AckStatus? = null,
    val ackMessage: String? = null,
    /** Se o Cloud já aceitou o ACK de [ackStatus]. */
    val ackSent: Boolean = false,
    val ackAttempts: Int = 0,
) {
    fun toJson(): String = JSONObject()
        .put("jobId", jobId)
        .put("state", state.name)
        .put("updatedAtMs", updatedAtMs)
        .put("ackStatus", ackStatus?.name ?: JSONObject.NULL)
        .put("ackMessage", ackMessage ?: JSONObject.NULL)
        .put("ackSent", ackSent)
        .put("ackAttempts", ackAttempts)
        .toString()

    companion object {
        /** A linha lida, ou null quando ela não é uma entrada válida. */
        fun fromJson(line: String): JournalEntry? = runCatching {
            val o = JSONObject(line)
            JournalEntry(
                jobId = o.getString("jobId"),
                state = JournalState.valueOf(o.getString("state")),
                updatedAtMs = o.getLong("updatedAtMs"),
                ackStatus = if (o.isNull("ackStatus")) null else AckStatus.valueOf(o.getString("ackStatus")),
                ackMessage = if (o.isNull("ackMessage")) null else o.getString("ackMessage"),
                ackSent = o.optBoolean("ackSent", false),
                ackAttempts = o.optInt("ackAttempts", 0),
            )
        }.getOrNull()
    }
}
