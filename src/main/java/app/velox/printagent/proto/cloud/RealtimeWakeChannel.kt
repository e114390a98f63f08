/*
 * The cloud's wake-up channel over its realtime websocket (Phoenix v1 frames): gets the realtime
 * token through the controller, joins the tenant channel, keeps it alive with heartbeats,
 * refreshes the token by joining again, reconnects with backoff, and turns what arrives into
 * WakeListener calls. Every timer and socket callback belongs to one connection attempt; after a
 * newer attempt or close() its callbacks are ignored.
 */
package app.velox.printagent.proto.cloud

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * Keeps one wake channel to the cloud alive for a listener: open schedules a connection, connect
 * fetches a realtime token and opens a socket that joins the tenant channel once it is open, and
 * incoming turns the channel's frames into listener calls. The timer thread sends heartbeats,
 * forces a fresh join when the token is due for refresh, and runs reconnects with exponential
 * backoff after a lost connection. The lock guards all mutable state, and each connection attempt
 * carries a generation number, so a callback from an older socket or timer does nothing.
 */
class RealtimeWakeChannel(
    private val controller: CloudAgentController,
    private val target: CloudTarget,
    private val anonKey: () -> String,
    private val connector: WsConnector,
    private val config: RealtimeConfig = RealtimeConfig(),
    private val log: (String) -> Unit = {},
) : WakeChannel {
    // One daemon thread runs every scheduled block, so heartbeats, refreshes and reconnects run
    // one at a time and never keep the process alive.
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "realtime").apply { isDaemon = true } }
    private val lock = Any()
    private var listener: WakeListener? = null
    // Generation of the current attempt; a callback compares the value it captured with this one
    // through current().
    private var attempt = 0
    // Count of consecutive failed attempts, used as the backoff exponent; it goes back to 0 on
    // open and when a join is accepted.
    private var failures = 0
    private var handle: WsHandle? = null
    private var connected = false
    private val tasks = ArrayList<ScheduledFuture<*>>()
    // Source of Phoenix message refs, shared by joins and heartbeats, so every frame of the
    // channel gets a distinct ref.
    private var ref = 0

    override fun open(listener: WakeListener) = synchronized(lock) {
        this.listener = listener
        failures = 0
        connectLater(0L)
    }

    override fun close() = synchronized(lock) {
        listener = null
        drop()
    }

    /** Encerra a tentativa atual (timers e socket) sem avisar ninguém. */
    private fun drop() {
        // Bumped before the socket is closed, so the onClosed that this close may trigger already
        // finds its attempt stale and is ignored.
        attempt++
        tasks.forEach { it.cancel(false) }
        tasks.clear()
        handle?.close()
        handle = null
        connected = false
    }

    private fun schedule(delayMs: Long, periodMs: Long = 0, block: () -> Unit) {
        tasks += if (periodMs > 0) timer.scheduleWithFixedDelay(block, delayMs, periodMs, TimeUnit.MILLISECONDS)
        else timer.schedule(block, delayMs, TimeUnit.MILLISECONDS)
    }

    private fun connectLater(delayMs: Long) {
        drop()
        // Captured after drop() has bumped the generation, so only this scheduled connect counts
        // as current.
        val mine = attempt
        schedule(delayMs) { connect(mine) }
    }

    private fun current(mine: Int) = listener != null && attempt == mine

    private fun connect(mine: Int) {
        // The token is fetched before the lock is taken, so open and close are not held up by it;
        // the check below then drops the result if the attempt was replaced in the meantime.
        val token = controller.realtimeToken()
        synchronized(lock) {
            if (!current(mine)) return
            val info = (token as? CloudResult.Ok)?.value
            if (info == null) {
                log("REALTIME | sem token ($token); nova tentativa")
                return retry()
            }
            val joinRef = nextRef()
            // The join is sent only from onOpen, once the socket is open, with a ref kept so its
            // reply can be recognised.
            handle = connector.connect(PhoenixMessages.websocketUrl(target.supabaseUrl, anonKey()), object : WsEvents {
                override fun onOpen() = synchronized(lock) {
                    if (current(mine)) handle?.send(PhoenixMessages.join(info.channel, info.token, joinRef))
                    Unit
                }

                override fun onMessage(text: String) = incoming(mine, info.channel, joinRef, text)

                override fun onClosed(reason: String) = synchronized(lock) {
                    if (!current(mine)) return@synchronized
                    log("REALTIME | conexão fechada: $reason")
                    lost()
                }
            })
            // Heartbeats start one interval after connecting and repeat with a fixed delay, each
            // with a new ref.
            schedule(config.heartbeatIntervalMs, config.heartbeatIntervalMs) {
                synchronized(lock) { if (current(mine)) handle?.send(PhoenixMessages.heartbeat(nextRef())) }
            }
            // Um token novo entra com uma nova entrada no canal.
            schedule(config.tokenRefreshMs) { synchronized(lock) { if (current(mine)) connectLater(0L) } }
        }
    }

    // The listener is read under the lock, but its methods are called outside it.
    private fun incoming(mine: Int, channel: String, joinRef: String, text: String) {
        val l: WakeListener
        synchronized(lock) {
            if (!current(mine)) return
            l = listener ?: return
        }
        when (val m = PhoenixMessages.parse(text, channel)) {
            is PhoenixMessages.Incoming.Reply -> if (m.ref == joinRef) {
                if (m.ok) {
                    synchronized(lock) {
                        if (!current(mine)) return
                        connected = true
                        failures = 0
                    }
                    l.onConnected()
                } else synchronized(lock) {
                    log("REALTIME | entrada no canal recusada: ${m.reason}")
                    if (current(mine)) lost()
                }
            }
            is PhoenixMessages.Incoming.Queued -> if (forMe(m.agentId)) l.onWake()
            is PhoenixMessages.Incoming.CheckRequested ->
                if (forMe(m.agentId) && m.checkId != null) l.onCheck(m.checkId)
            is PhoenixMessages.Incoming.ChannelDown -> synchronized(lock) {
                log("REALTIME | canal caiu: ${m.reason}")
                if (current(mine)) lost()
            }
            PhoenixMessages.Incoming.Ignore -> Unit
        }
    }

    // A wake frame with no agentId counts for every agent; otherwise it must match the
    // controller's current identity.
    private fun forMe(agentId: String?) = agentId == null || agentId == controller.identity()?.agentId

    /** Conexão perdida: avisa se estava conectado e agenda a próxima tentativa. */
    private fun lost() {
        // Read before retry(), because retry resets connected through drop(); onDisconnected is
        // then posted to the timer thread, outside the lock.
        val wasConnected = connected
        val l = listener
        retry()
        if (wasConnected) l?.let { timer.execute { it.onDisconnected() } }
    }

    private fun retry() {
        // Backoff is base shifted left by the failure count, with the shift capped at 16 and the
        // result capped at reconnectMaxMs: with a base of 1000, failures 0, 1 and 3 give 1000,
        // 2000 and 8000 ms.
        val delay = (config.reconnectBaseMs shl failures.coerceAtMost(16)).coerceAtMost(config.reconnectMaxMs)
        failures++
        connectLater(delay)
    }

    private fun nextRef() = (++ref).toString()
}
