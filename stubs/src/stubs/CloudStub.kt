/*
 * Stand-in for the cloud print service, kept in memory: the sign-in (a plain stand-in for the
 * hosted auth), the agent API that AgentCloudClient calls (enrollment, destination, jobs, ack,
 * heartbeat, events, realtime token), the realtime websocket speaking Phoenix v1 frames, and
 * stub-only paths for a person or a test to queue a label or ask for a printer check. Every reply
 * is computed from the request and the stub's state. It listens on loopback only.
 */
package stubs

import java.io.Closeable
import java.net.InetAddress
import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONArray
import org.json.JSONObject

class CloudStub(private val settings: StubSettings) : Closeable {
    class Point(val id: String, val tenantId: String, var name: String)

    class Agent(
        val id: String, val tenantId: String, val token: String, val installationId: String,
        var point: Point, val model: String?, val deviceKey: String?, var deviceName: String?,
    ) {
        var revoked = false
        var lastSignalMs: Long? = null
        var printerName: String? = null
        var language: String? = null
        var confirmedAt: String? = null
    }

    class Job(
        val id: String, val tenantId: String, val agentId: String, val protocol: String,
        val bytes: ByteArray, val sha256: String, val createdAt: String,
    ) {
        @Volatile var status = "queued"
        @Volatile var errorMessage: String? = null
    }

    data class Event(val agentId: String, val type: String, val payload: JSONObject?)

    private val server = MockWebServer()
    private val lock = Any()
    private val sessions = HashMap<String, String>()          // access_token → e-mail
    private val points = ArrayList<Point>()
    private val agents = ArrayList<Agent>()
    private val realtimeTokens = HashMap<String, Agent>()
    val jobs = CopyOnWriteArrayList<Job>()
    val events = CopyOnWriteArrayList<Event>()
    val heartbeats = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    private val sockets = CopyOnWriteArrayList<Pair<WebSocket, MutableSet<String>>>()

    /** Base URL of the stub, for a CloudTarget.Local (the server and the sign-in share it). */
    val url: String get() = "http://localhost:${server.port}"

    fun start(): CloudStub {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(lock) { route(request) }
        }
        server.start(InetAddress.getByName(settings.host), settings.cloudPort)
        return this
    }

    override fun close() {
        for ((ws, _) in sockets) ws.close(1001, "stub closing")
        server.close()
    }

    /** The agents enrolled for a print point name, newest last. */
    fun agentsOf(pointName: String): List<Agent> = synchronized(lock) {
        agents.filter { !it.revoked && it.point.name.equals(pointName, ignoreCase = true) }
    }

    fun agent(id: String): Agent? = synchronized(lock) { agents.firstOrNull { it.id == id } }

    /**
     * Queues a label for an agent. [claimedAgentId] puts another agent's id in the job, as a
     * misrouted job would carry; [corrupt] makes the announced sha256 not match the data.
     */
    fun queueLabel(
        agentId: String, protocol: String, text: String,
        claimedAgentId: String? = null, corrupt: Boolean = false,
    ): Job = synchronized(lock) {
        val agent = agent(agentId) ?: error("agente desconhecido: $agentId")
        val bytes = text.toByteArray(Charsets.UTF_8)
        val sha = sha256(if (corrupt) bytes + '\n'.code.toByte() else bytes)
        val job = Job("job-${UUID.randomUUID()}", agent.tenantId, claimedAgentId ?: agent.id,
            protocol.uppercase(), bytes, sha, Instant.now().toString())
        jobs += job
        if (claimedAgentId != null) queuedFor[job.id] = agent.id
        broadcast(agent.tenantId, "print_job_queued", JSONObject().put("agentId", agent.id).put("jobId", job.id))
        job
    }

    /** Asks an agent for a printer check over the realtime channel; returns the check id. */
    fun requestCheck(agentId: String): String {
        val agent = agent(agentId) ?: error("agente desconhecido: $agentId")
        val checkId = UUID.randomUUID().toString()
        broadcast(agent.tenantId, "print_check_requested", JSONObject().put("agentId", agentId).put("checkId", checkId))
        return checkId
    }

    /** Drops every realtime socket, as a network loss would. */
    fun dropRealtime() {
        for (entry in sockets) entry.first.close(1001, "dropped")
        sockets.clear()
    }

    // ---- HTTP routes ---------------------------------------------------------------------

    private fun route(r: RecordedRequest): MockResponse {
        val path = r.url.encodedPath
        val body = r.body?.utf8()?.takeIf { it.isNotBlank() }?.let { runCatching { JSONObject(it) }.getOrNull() }
        return when {
            path == "/realtime/v1/websocket" -> realtime(r)
            r.method == "POST" && path == "/auth/v1/token" -> signIn(r, body)
            r.method == "POST" && path == "/api/printing/enrollment" -> enroll(r, body ?: JSONObject())
            r.method == "POST" && path == "/stub/labels" -> stubLabel(body ?: JSONObject())
            r.method == "POST" && path == "/stub/checks" -> stubCheck(body ?: JSONObject())
            path.startsWith("/api/agent/") -> {
                val agent = authenticate(r) ?: return json(401, JSONObject().put("error", "Unauthorized"))
                agent.lastSignalMs = System.currentTimeMillis()
                when {
                    r.method == "POST" && path == "/api/agent/destination" -> destination(agent, body ?: JSONObject())
                    r.method == "GET" && path == "/api/agent/v2/print-jobs" -> fetch(agent, r.url.queryParameter("limit"))
                    r.method == "POST" && path == "/api/agent/print-jobs/ack" -> ack(agent, body ?: JSONObject())
                    r.method == "POST" && path == "/api/agent/heartbeat" -> {
                        heartbeats += agent.id to (body ?: JSONObject())
                        json(200, JSONObject().put("ok", true))
                    }
                    r.method == "POST" && path == "/api/agent/events" -> {
                        events += Event(agent.id, body?.optString("type").orEmpty(), body?.optJSONObject("payload"))
                        json(200, JSONObject().put("ok", true))
                    }
                    r.method == "POST" && path == "/api/agent/realtime-token" -> {
                        val token = "rt-${UUID.randomUUID()}"
                        realtimeTokens[token] = agent
                        json(200, JSONObject().put("token", token).put("channel", channel(agent.tenantId)))
                    }
                    else -> json(404, JSONObject().put("error", "Not found"))
                }
            }
            else -> json(404, JSONObject().put("error", "Not found"))
        }
    }

    private fun signIn(r: RecordedRequest, body: JSONObject?): MockResponse {
        if (r.headers["apikey"] != settings.anonKey) return json(401, JSONObject().put("message", "Invalid API key"))
        if (r.url.queryParameter("grant_type") != "password" || body == null) {
            return json(400, JSONObject().put("error_code", "validation_failed"))
        }
        val email = body.optString("email").lowercase()
        val expected = settings.accounts.entries.firstOrNull { it.key.lowercase() == email }?.value
        if (expected == null || expected != body.optString("password")) {
            return json(400, JSONObject().put("error_code", "invalid_credentials").put("msg", "Invalid login credentials"))
        }
        val token = "at-${UUID.randomUUID()}"
        sessions[token] = email
        // The sign-in answers with only an access token and its type, and that token stays valid
        // for as long as the stub runs, since sessions are never removed. The hosted auth's
        // password grant also returns a refresh token, an expiry time and the signed-in user.
        return json(200, JSONObject().put("access_token", token).put("token_type", "bearer"))
    }

    private fun tenantOf(email: String) = "tenant-" + sha256(email.toByteArray()).take(8)

    private fun enroll(r: RecordedRequest, body: JSONObject): MockResponse {
        val email = r.headers["Authorization"]?.removePrefix("Bearer ")?.let { sessions[it] }
            ?: return json(401, JSONObject().put("error", "Unauthorized"))
        if (body.optString("artifactContract") != "cloud-raw-v1") {
            return json(403, JSONObject().put("error", "Agent does not use the cloud-raw-v1 contract"))
        }
        val tenantId = tenantOf(email)
        val installationId = body.optString("installationId")
        val capabilities = body.optJSONArray("capabilities")?.let { a -> (0 until a.length()).map { a.optString(it) } }.orEmpty()
        val device = body.optJSONObject("device")
        val deviceKey = body.optString("deviceKey").takeIf { it.isNotEmpty() }
        val name = body.optString("printingPointName").trim()
        val tenantPoints = points.filter { it.tenantId == tenantId }
        if (name.isEmpty()) {
            return json(409, JSONObject().put("error", "PRINT_POINT_NAME_REQUIRED").put("names", JSONArray().apply {
                for (p in tenantPoints) put(JSONObject().put("name", p.name).put("devices", live(p).size))
            }))
        }
        val resolution = body.optJSONObject("resolution")
        val holder = tenantPoints.firstOrNull { it.name.equals(name, ignoreCase = true) }
        val others = holder?.let { live(it) }.orEmpty().filter { it.installationId != installationId }
        val share = settings.share && "point-share-v1" in capabilities
        val action = resolution?.takeIf { r -> r.optString("pointId").let { it.isEmpty() || it == holder?.id } }
            ?.optString("action")
        val point = when {
            holder == null -> Point("point-${UUID.randomUUID()}", tenantId, name).also { points += it }
            others.isEmpty() -> holder
            action == "adopt" -> {
                // The earlier install of this phone stops receiving labels, as the confirm tells.
                others.filter { deviceKey != null && it.deviceKey == deviceKey }.forEach { it.revoked = true }
                holder
            }
            action == "replace" -> {
                if (others.any { recent(it) }) {
                    return json(409, conflict("PRINT_POINT_REPLACE_REFUSED", holder, installationId, deviceKey, share))
                }
                others.forEach { it.revoked = true }
                holder
            }
            action == "share" && share -> holder
            "point-conflicts-v1" in capabilities ->
                return json(409, conflict("PRINT_POINT_NAME_IN_USE", holder, installationId, deviceKey, share))
            else -> return json(409, JSONObject().put("error", "PRINT_POINT_NAME_IN_USE"))
        }
        // A reinstall on the same phone replaces that phone's earlier agent.
        agents.filter { it.installationId == installationId && it.tenantId == tenantId }.forEach { it.revoked = true }
        val agent = Agent("agent-${UUID.randomUUID()}", tenantId, "key-${UUID.randomUUID()}", installationId, point,
            device?.optString("model")?.takeIf { it.isNotEmpty() }, deviceKey,
            device?.optString("name")?.takeIf { it.isNotEmpty() })
        agents += agent
        return json(200, JSONObject()
            .put("agent", JSONObject().put("id", agent.id).put("tenantId", tenantId).put("token", agent.token)
                .put("artifactContract", "cloud-raw-v1"))
            .put("printingPoint", JSONObject().put("id", point.id).put("name", point.name))
            .put("sharedName", sameName(agent)))
    }

    private fun live(p: Point) = agents.filter { !it.revoked && it.point === p }

    private fun recent(a: Agent) = a.lastSignalMs?.let { System.currentTimeMillis() - it < RECENT_MS } == true

    private fun signal(a: Agent) = when {
        recent(a) -> "recent"
        a.lastSignalMs != null -> "stale"
        else -> "never"
    }

    private fun deviceJson(a: Agent) = JSONObject().put("model", a.model ?: JSONObject.NULL)
        .put("platform", "android").put("name", a.deviceName ?: JSONObject.NULL)

    private fun lastSignal(a: Agent): Any = a.lastSignalMs?.let { Instant.ofEpochMilli(it).toString() } ?: JSONObject.NULL

    /** A name-in-use body; sharing is offered when [share] and no card is this phone's earlier install. */
    private fun conflict(code: String, p: Point, installationId: String, deviceKey: String?, share: Boolean): JSONObject {
        val cards = JSONArray()
        var reinstalled = false
        for (a in live(p)) {
            val reinstall = a.installationId == installationId || (deviceKey != null && a.deviceKey == deviceKey)
            reinstalled = reinstalled || reinstall
            cards.put(JSONObject().put("pointId", p.id).put("name", p.name).put("device", deviceJson(a))
                .put("lastSignalAt", lastSignal(a)).put("signal", signal(a)).put("reinstall", reinstall)
                .put("actions", JSONArray().apply { if (reinstall) put("adopt") else if (!recent(a)) put("replace") })
                .put("blockedReason", if (!reinstall && recent(a)) "recent_signal" else JSONObject.NULL))
        }
        val offered = share && !reinstalled
        return JSONObject().put("error", code).put("conflict", JSONObject()
            .put("requestedName", p.name).put("points", cards).put("share", offered)
            .put("devices", if (offered) sameNameDevices(null, p) else JSONArray()))
    }

    /** The devices of [p] beside [agent], each with whether it prints on [agent]'s printer. */
    private fun sameNameDevices(agent: Agent?, p: Point): JSONArray = JSONArray().apply {
        for (a in live(p).filter { it !== agent }) {
            put(JSONObject().put("pointId", p.id).put("name", p.name).put("device", deviceJson(a))
                .put("lastSignalAt", lastSignal(a)).put("signal", signal(a))
                .put("printer", if (a.printerName == null || agent?.printerName == null) "unknown"
                    else if (a.printerName == agent.printerName) "same" else "different"))
        }
    }

    /** The same-name block; a device name counts as taken only among the devices of [agent]'s point. */
    private fun sameName(agent: Agent): JSONObject = JSONObject()
        .put("name", agent.point.name)
        .put("devices", sameNameDevices(agent, agent.point))
        .put("deviceNameTaken", agent.deviceName != null && live(agent.point).any {
            it !== agent && it.deviceName == agent.deviceName
        })

    /** Moves [agent] to the point called [name]; a 409 body when that point's printer differs. */
    private fun rename(agent: Agent, name: String): JSONObject? {
        val other = points.firstOrNull { it.tenantId == agent.tenantId && it !== agent.point && it.name.equals(name, true) }
        if (other == null) {
            if (live(agent.point).size > 1) {
                agent.point = Point("point-${UUID.randomUUID()}", agent.tenantId, name).also { points += it }
            } else agent.point.name = name
            return null
        }
        val differs = live(other).any { it.printerName != null && it.printerName != agent.printerName }
        if (differs) {
            return JSONObject().put("error", "PRINT_POINT_PRINTER_DIFFERS")
                .put("conflict", JSONObject().put("name", other.name).put("devices", sameNameDevices(agent, other)))
        }
        agent.point = other
        return null
    }

    private fun destination(agent: Agent, body: JSONObject): MockResponse {
        val name = body.optString("name").trim().takeIf { it.isNotEmpty() }
        val deviceName = body.optString("deviceName").trim().takeIf { it.isNotEmpty() }
        if (!body.optBoolean("confirmProtocol", false)) {
            if (name == null && deviceName == null) return json(400, JSONObject().put("error", "name or deviceName required"))
            if (name != null) rename(agent, name)?.let { return json(409, it) }
            if (deviceName != null) agent.deviceName = deviceName
            return json(200, JSONObject().put("printingPoint", JSONObject().put("id", agent.point.id).put("name", agent.point.name))
                .put("sameName", sameName(agent)))
        }
        val language = body.optString("language")
        if (language != "ZPL" && language != "TSPL") return json(400, JSONObject().put("error", "language must be ZPL or TSPL"))
        agent.printerName = body.optString("printerName").takeIf { it.isNotEmpty() }
        agent.language = language
        if (name != null) rename(agent, name)?.let { return json(409, it) }
        agent.confirmedAt = Instant.now().toString()
        val shared = JSONArray()
        for (a in agents) {
            if (a.revoked || a === agent || a.tenantId != agent.tenantId || a.printerName != agent.printerName) continue
            shared.put(JSONObject().put("name", a.point.name).put("device", deviceJson(a))
                .put("lastSignalAt", lastSignal(a)).put("signal", signal(a)))
        }
        val reply = JSONObject()
            .put("printingPoint", JSONObject().put("id", agent.point.id).put("name", agent.point.name)
                .put("language", language).put("protocolConfirmedAt", agent.confirmedAt))
            .put("printerSharedWith", shared)
        val capabilities = body.optJSONArray("capabilities")?.toString().orEmpty()
        if ("point-share-v1" in capabilities) reply.put("sameName", sameName(agent))
        return json(200, reply)
    }

    private fun fetch(agent: Agent, limitText: String?): MockResponse {
        val limit = limitText?.toIntOrNull()?.coerceIn(1, 20) ?: 5
        val served = jobs.filter { it.tenantId == agent.tenantId && servedTo(it, agent) && it.status in setOf("queued", "printing") }
            .take(limit)
        val arr = JSONArray()
        for (j in served) {
            arr.put(JSONObject().put("id", j.id).put("tenantId", j.tenantId).put("agentId", j.agentId)
                .put("destinationId", agent.point.id).put("createdAt", j.createdAt).put("source", "stub")
                .put("protocol", j.protocol).put("copies", 1)
                .put("payload", JSONObject().put("encoding", "base64")
                    .put("data", Base64.getEncoder().encodeToString(j.bytes))
                    .put("byteLength", j.bytes.size).put("sha256", j.sha256)))
        }
        return json(200, JSONObject().put("contract", "cloud-raw-v1").put("jobs", arr))
    }

    /** A job is served to the agent it was queued for, even when it claims another agent's id. */
    private val queuedFor = HashMap<String, String>()

    private fun servedTo(j: Job, agent: Agent) = (queuedFor[j.id] ?: j.agentId) == agent.id

    private fun ack(agent: Agent, body: JSONObject): MockResponse {
        val job = jobs.firstOrNull { it.id == body.optString("jobId") && servedTo(it, agent) }
            ?: return json(404, JSONObject().put("error", "job not found"))
        val status = body.optString("status")
        if (status !in setOf("printing", "completed", "failed")) return json(400, JSONObject().put("error", "bad status"))
        if (job.status == "completed" || job.status == "failed") {
            return json(409, JSONObject().put("error", "job already ${job.status}"))
        }
        job.status = status
        job.errorMessage = body.optString("errorMessage").takeIf { it.isNotEmpty() }
        return json(200, JSONObject().put("ok", true).put("status", status))
    }

    private fun stubLabel(body: JSONObject): MockResponse {
        val agent = body.optString("agentId").takeIf { it.isNotEmpty() }?.let { agent(it) }
            ?: agents.lastOrNull { !it.revoked && it.point.name.equals(body.optString("pointName"), true) }
            ?: return json(404, JSONObject().put("error", "no agent for that print point"))
        val job = queueLabel(agent.id, body.optString("protocol", "ZPL"), body.optString("text"),
            body.optString("claimedAgentId").takeIf { it.isNotEmpty() }, body.optBoolean("corrupt", false))
        return json(200, JSONObject().put("jobId", job.id).put("agentId", agent.id))
    }

    private fun stubCheck(body: JSONObject): MockResponse {
        val agent = agent(body.optString("agentId")) ?: return json(404, JSONObject().put("error", "unknown agent"))
        return json(200, JSONObject().put("checkId", requestCheck(agent.id)))
    }

    private fun authenticate(r: RecordedRequest): Agent? {
        val a = agents.firstOrNull { it.id == r.headers["x-agent-id"] } ?: return null
        if (a.revoked || a.token != r.headers["x-agent-key"] || a.tenantId != r.headers["x-agent-tenant-id"]) return null
        return a
    }

    // ---- realtime ------------------------------------------------------------------------

    private fun channel(tenantId: String) = "tenant:$tenantId"

    private fun realtime(r: RecordedRequest): MockResponse {
        if (r.url.queryParameter("apikey") != settings.anonKey || r.url.queryParameter("vsn") != "1.0.0") {
            return json(401, JSONObject().put("message", "Invalid API key"))
        }
        val joined = java.util.Collections.synchronizedSet(HashSet<String>())
        return MockResponse.Builder().webSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                sockets += webSocket to joined
            }

            override fun onMessage(webSocket: WebSocket, text: String) {
                val frame = runCatching { JSONObject(text) }.getOrNull() ?: return
                val ref = frame.opt("ref") ?: JSONObject.NULL
                val topic = frame.optString("topic")
                when (frame.optString("event")) {
                    "heartbeat" -> webSocket.send(reply(topic, ref, true, null))
                    "phx_join" -> {
                        val agent = synchronized(lock) { realtimeTokens[frame.optJSONObject("payload")?.optString("access_token")] }
                        val ok = agent != null && !agent.revoked && topic == "realtime:${channel(agent.tenantId)}"
                        if (ok) joined += topic
                        webSocket.send(reply(topic, ref, ok, if (ok) null else "unauthorized"))
                    }
                    "phx_leave" -> {
                        joined -= topic
                        webSocket.send(reply(topic, ref, true, null))
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                sockets.removeIf { it.first === webSocket }
                webSocket.close(1000, null)
            }

            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                sockets.removeIf { it.first === webSocket }
            }
        }).build()
    }

    private fun reply(topic: String, ref: Any, ok: Boolean, reason: String?) = JSONObject()
        .put("topic", topic).put("event", "phx_reply").put("ref", ref)
        .put("payload", JSONObject().put("status", if (ok) "ok" else "error")
            .put("response", if (reason == null) JSONObject() else JSONObject().put("reason", reason)))
        .toString()

    private fun broadcast(tenantId: String, event: String, payload: JSONObject) {
        val topic = "realtime:${channel(tenantId)}"
        val frame = JSONObject().put("topic", topic).put("event", "broadcast").put("ref", JSONObject.NULL)
            .put("payload", JSONObject().put("type", "broadcast").put("event", event).put("payload", payload))
            .toString()
        for ((ws, joined) in sockets) if (topic in joined) ws.send(frame)
    }

    private fun json(code: Int, body: JSONObject) = MockResponse.Builder().code(code)
        .addHeader("Content-Type", "application/json").body(body.toString()).build()

    private companion object {
        /** A print point whose agent spoke within this window counts as in use. */
        const val RECENT_MS = 10 * 60 * 1000L

        fun sha256(bytes: ByteArray) =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
