package app.velox.printagent.proto.cloud

import app.velox.printagent.proto.BluetoothIds
import app.velox.printagent.proto.TcpRawClient
import app.velox.printagent.proto.TryTrace
import org.json.JSONArray
import org.json.JSONObject

/**
 * Monta o rastro de entrega (v2) de um `SendResult` em JSON.
 *
 * O log da sessão é CAPADO duas vezes (linhas E caracteres). Toda linha passa por
 * [BluetoothIds.redact] antes de sair do aparelho.
 */
object DeliveryDiagnostic {
    const val VERSION = 2
    const val MAX_LOG_LINES = 30
    const val MAX_LOG_CHARS = 4_096
    const val MAX_LOG_LINE = 240
    const val MAX_TRIES = 4
    const val MAX_MESSAGE = 300

    fun build(
        result: TcpRawClient.SendResult,
        bluetooth: Boolean,
        phone: JSONObject?,
        device: JSONObject?,
        log: List<String>,
        sinceLastDeliveryMs: Long?,
    ): JSONObject {
        val out = JSONObject()
            .put("", VERSION)
            .put("outcome", when (result) {
                is TcpRawClient.SendResult.Delivered -> "delivered"
                is TcpRawClient.SendResult.NotSent -> "not_sent"
                is TcpRawClient.SendResult.Uncertain -> "uncertain"
            })
            .put("transport", if (bluetooth) "bluetooth" else "tcp")
        when (result) {
            is TcpRawClient.SendResult.Delivered -> out
                .put("bytes", result.bytes)
                .put("connectMs", result.connectMs)
                .put("writeMs", result.writeMs ?: JSONObject.NULL)
                .put("drainMs", result.drainMs ?: JSONObject.NULL)
                .put("totalMs", result.totalMs)
                .put("preconnected", result.preconnected)
                .put("attempts", result.attempts)
                .put("linkAgeMs", result.linkAgeMs ?: JSONObject.NULL)
            else -> out.put("attempts", JSONObject.NULL)
        }
        val traces = result.tries.ifEmpty { listOf(synthetic(result)) }
        out.put("tries", JSONArray().apply {
            for (t in traces.takeLast(MAX_TRIES)) put(tryJson(t))
        })
        out.put("gateWaitMs", result.gateWaitMs ?: JSONObject.NULL)
        out.put(
            "sinceLastDeliveryMs",
            if (sinceLastDeliveryMs == null || sinceLastDeliveryMs < 0) JSONObject.NULL
            else sinceLastDeliveryMs,
        )
        out.put("phone", phone ?: JSONObject.NULL)
        out.put("device", device ?: JSONObject.NULL)
        // Sucesso não carrega o log da sessão; fracasso/incerteza, sim.
        val log = if (result is TcpRawClient.SendResult.Delivered) emptyList() else cappedLog(log)
        out.put("log", JSONArray(log))
        return out
    }

    /** Delta em ms entre dois instantes em ns; um par invertido vira `JSONObject.NULL`. */
    private fun phoneMs(from: Long, to: Long): Any = if (to >= from) (to - from) / 1_000_000 else JSONObject.NULL

    /**
     * Fases até a entrega: `wakeToFetch` = wake→fetch.início; `fetchMs` =
     * fetch.início→fim; `fetchToSend` = fetch.fim→send.início. Cada delta que inverteria
     * vira `null`.
     */
    fun phone(timeline: PhoneTimeline?, sendStartNs: Long): JSONObject? {
        timeline ?: return null
        return JSONObject()
            .put("wakeToFetchMs", timeline.wakeAtNs?.let { phoneMs(it, timeline.fetchStartNs) } ?: JSONObject.NULL)
            .put("fetchMs", phoneMs(timeline.fetchStartNs, timeline.fetchEndNs))
            .put("fetchToSendMs", phoneMs(timeline.fetchEndNs, sendStartNs))
    }

    /**
     * Cap por LINHAS (30) e por CARACTERES (4096): começa do fim e, se passar do total,
     * descarta as linhas mais antigas. Cada linha passa por `redact`, tem trechos trocados
     * por espaço, é aparada e limitada a [MAX_LOG_LINE]; linhas vazias são ignoradas.
     */
    fun cappedLog(lines: List<String>): List<String> {
        val kept = ArrayDeque<String>()
        var bytes = 0
        for (raw in lines.takeLast(MAX_LOG_LINES)) {
            val clean = BluetoothIds.redact(raw)
                .replace(Regex(""), " ")
                .trim()
                .take(MAX_LOG_LINE)
            if (clean.isEmpty()) continue
            kept.addLast(clean)
            bytes += clean.length
        }
        while (bytes > MAX_LOG_CHARS && kept.isNotEmpty()) bytes -= kept.removeFirst().length
        return kept.toList()
    }

    private fun synthetic(result: TcpRawClient.SendResult): TryTrace = when (result) {
        is TcpRawClient.SendResult.Delivered -> TryTrace(
            via = "fresh", stage = "close", ok = true,
            ms = listOfNotNull("connect" to result.connectMs, result.writeMs?.let { "write" to it }, result.drainMs?.let { "drain" to it }).toMap(),
            bytes = result.bytes.toLong(),
            total = result.bytes,
        )
        is TcpRawClient.SendResult.NotSent -> TryTrace("fresh", "connect", ok = false, kind = result.kind, message = result.message)
        is TcpRawClient.SendResult.Uncertain -> TryTrace("fresh", "write", ok = false, kind = result.kind, message = result.message, bytes = result.bytesHandedOver, total = result.totalBytes)
    }

    private fun tryJson(t: TryTrace): JSONObject = JSONObject()
        .put("via", t.via)
        .put("stage", t.stage)
        .put("", t.ok)
        .put("kind", t.kind?.name ?: JSONObject.NULL)
        .put("errorClass", t.errorClass?.take(120) ?: JSONObject.NULL)
        .put("message", t.message?.let { BluetoothIds.redact(it).take(MAX_MESSAGE) } ?: JSONObject.NULL)
        .put("", JSONObject().also { o -> t.ms.forEach { (k, v) -> if (v >= 0) o.put(k, v) } })
        .put("bytes", t.bytes ?: JSONObject.NULL)
        .put("total", t.total ?: JSONObject.NULL)
        .put("", if (t.aclBefore == null && t.aclUp == null && t.aclUpMs == null) JSONObject.NULL
            else JSONObject().put("before", t.aclBefore ?: JSONObject.NULL).put("", t.aclUp ?: JSONObject.NULL).put("", t.aclUpMs ?: JSONObject.NULL))
}
