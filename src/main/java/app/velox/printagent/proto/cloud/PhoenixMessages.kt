/*
 * Builds Phoenix v1 frames for a Realtime websocket and sorts incoming frames into typed results.
 * The caller connects to websocketUrl, sends join for a channel, sends heartbeat frames, and
 * passes each received text frame to parse with the same channel name. join and parse both build
 * the topic through topic(), so the channel string must match between the two calls for broadcasts
 * to be recognised. parse returns an Incoming variant that the caller can switch on.
 */
package app.velox.printagent.proto.cloud

import java.net.URLEncoder

import org.json.JSONArray
import org.json.JSONObject

/**
 * Supabase Realtime Phoenix-протокол (v1) — чистая логика: построение пакета phx_join,
 * хартбита, парсинг входящих.
 *
 * Подписка делается приватным broadcast-каналом: `private:true` + access_token в payload
 * phx_join. Уведомления приходят как `broadcast`-события: `print_job_queued`
 * и `print_check_requested`.
 */
object PhoenixMessages {

    const val CHECK_EVENT = "print_check_requested"
    const val QUEUED_EVENT = "print_job_queued"

    /** wss://<host>/realtime/v1/websocket?apikey=<anon>&vsn=1.0.0 */
    fun websocketUrl(supabaseUrl: String, anonKey: String): String {
        val base = supabaseUrl.trimEnd('/')
            .replace(Regex("^https://"), "wss://")
            .replace(Regex("^http://"), "ws://")
        // The key is URL-encoded so that reserved characters cannot break the query string.
        return "$base/realtime/v1/websocket?apikey=${URLEncoder.encode(anonKey, "UTF-8")}&vsn=1.0.0"
    }

    fun topic(channel: String) = "realtime:$channel"

    /**
     * Сообщение phx_join для приватного канала. `ref` идёт и в `ref`, и в `join_ref`.
     */
    fun join(channel: String, accessToken: String, ref: String): String {
        val payload = JSONObject()
            .put("config", JSONObject()
                .put("broadcast", JSONObject().put("ack", false).put("self", false))
                .put("presence", JSONObject().put("key", "").put("enabled", false))
                .put("postgres_changes", JSONArray())
                .put("private", true))
            .put("access_token", accessToken)
        // Sending ref as both ref and join_ref lets the matching phx_reply be paired with this
        // join through Reply.ref.
        return JSONObject()
            .put("topic", topic(channel)).put("event", "phx_join").put("payload", payload)
            .put("ref", ref).put("join_ref", ref)
            .toString()
    }

    /**
     * Heartbeats go to the fixed "phoenix" topic rather than the channel topic, and they carry no
     * join_ref.
     */
    fun heartbeat(ref: String): String =
        JSONObject().put("topic", "phoenix").put("event", "heartbeat").put("payload", JSONObject())
            .put("ref", ref).toString()

    /** Результат парсинга входящего кадра из веб-сокета Realtime. */
    sealed class Incoming {
        /** Событие QUEUED. `agentId == null` — в событии нет agentId. */
        data class Queued(val agentId: String?) : Incoming()
        /** Событие CHECK — запрос «проверь доступность». */
        data class CheckRequested(val agentId: String?, val checkId: String?) : Incoming()
        data class Reply(val ref: String?, val ok: Boolean, val reason: String?) : Incoming()
        data class ChannelDown(val reason: String) : Incoming()
        object Ignore : Incoming()
    }

    fun parse(text: String, channel: String): Incoming {
        // Text that is not valid JSON becomes Ignore instead of throwing.
        val o = try { JSONObject(text) } catch (_: Exception) { return Incoming.Ignore }
        val topic = o.optString("topic")
        val event = o.optString("event")
        val payload = o.optJSONObject("payload")
        return when {
            // Replies are checked before the topic filter, so a reply on any topic, including
            // heartbeat replies on "phoenix", also comes out as Reply.
            event == "phx_reply" -> {
                val status = payload?.optString("status")
                val reason = payload?.optJSONObject("response")?.optString("reason")?.takeIf { it.isNotEmpty() }
                // An empty ref or the literal "null" maps to null, and ok is true only when status
                // is exactly "ok".
                Incoming.Reply(o.optString("ref").takeIf { it.isNotEmpty() && it != "null" }, status == "ok", reason)
            }
            // Every branch after this one applies only to frames on this channel's topic.
            topic != topic(channel) -> Incoming.Ignore
            // The broadcast's own event name sits inside payload and the agent data one level
            // deeper; a missing or empty agentId becomes null.
            event == "broadcast" && payload?.optString("event") == QUEUED_EVENT -> {
                val inner = payload.optJSONObject("payload")
                Incoming.Queued(inner?.optString("agentId")?.takeIf { it.isNotEmpty() })
            }
            event == "broadcast" && payload?.optString("event") == CHECK_EVENT -> {
                val inner = payload.optJSONObject("payload")
                Incoming.CheckRequested(
                    agentId = inner?.optString("agentId")?.takeIf { it.isNotEmpty() },
                    checkId = inner?.optString("checkId")?.takeIf { it.isNotEmpty() },
                )
            }
            // The reason is the event name itself, for example "phx_close".
            event == "phx_error" || event == "phx_close" -> Incoming.ChannelDown(event)
            // A system error keeps at most 200 characters of its message.
            event == "system" && payload?.optString("status") == "error" ->
                Incoming.ChannelDown("system: ${payload.optString("message").take(200)}")
            else -> Incoming.Ignore
        }
    }
}
