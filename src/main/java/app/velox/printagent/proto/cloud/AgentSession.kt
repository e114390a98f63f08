/*
 * Runs a cloud print agent as two independent self-rescheduling loops, polling for jobs and
 * sending heartbeats, both driven through the injected scheduler. start increments a generation
 * counter and schedules begin, which resets the counters, runs the first poll, starts the
 * heartbeat chain and opens the optional wake channel. Every scheduled closure captures the
 * generation it was created under and does nothing once current() reports it stale, so stop,
 * terminate and a later start can race without old work touching the new session. Poll outcomes
 * drive state, presence events, batch events and backoff, and each state change is published as a
 * SessionSnapshot through onChange.
 */
package app.velox.printagent.proto.cloud

import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

/**
 * Orquestrador fino do agente em produção. Decide retry, backoff e recuperação;
 * NÃO fala HTTP (controller) nem framework Android (timer, estado, diagnósticos
 * ficam atrás de portas injetadas). Tudo testável sem Android: timers entram por
 * scheduler falso, realtime entra por janela.
 *
 * Regras: heartbeat e polling rodam em ciclos INDEPENDENTES por timer; gerações
 * de sessão tornam obsoleta qualquer tarefa de uma sessão já parada (evita
 * corrida parar→iniciar).
 */
class AgentSession(
    private val controller: CloudAgentController,
    /** Destino lido no MOMENTO da ação (configuração pode mudar enquanto roda). */
    private val binding: () -> PrinterBinding?,
    private val heartbeatInfo: () -> HeartbeatInfo,
    private val scheduler: SessionScheduler,
    private val config: SessionConfig = SessionConfig(),
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val log: (String) -> Unit = {},
    private val onChange: (SessionSnapshot) -> Unit = {},
    /**
     * Canal de aviso — OPCIONAL. Só avisa; a entrega fica no poll. Sem canal, o
     * loop usa o intervalo de idle comum.
     */
    private val wake: WakeChannel? = null,
    /** Chamado ao receber um aviso de pedido novo. */
    private val onWorkSignal: () -> Unit = {},
    /** Pedido de verificação recebido pelo canal de aviso. */
    private val onCheckRequest: (String) -> Unit = {},
    /** Despacho do envio de eventos do lote. Por padrão roda na própria thread do tick. */
    private val eventDispatcher: (() -> Unit) -> Unit = { it() },
) {
    // Guards running, generation and the two task handles. The remaining fields are written
    // without it, from code reached through scheduler tasks or the controller callbacks inside
    // them.
    private val lock = Any()
    private var running = false
    // Incremented by start, stop and terminate. For example, start makes it 1, stop makes it 2 and
    // a new start makes it 3, so a late tick still carrying 1 fails current() and returns.
    private var generation = 0
    private var pollTask: Cancellable? = null
    private var heartbeatTask: Cancellable? = null
    private var startedAt = 0L
    // Consecutive failure counts that feed backoff(). They are reset in begin and on the first
    // success of their own loop.
    private var pollFailures = 0
    private var heartbeatFailures = 0
    private var lastHeartbeatOk: Long? = null
    private var lastPollOk: Long? = null
    private var lastReport: BatchReport? = null
    private var jobsProcessed = 0
    private var lastError: String? = null
    private var lastJobAt: Long? = null
    /** true quando o AGENT_STARTED já foi aceito pelo painel. */
    private var announced = false
    // Cleared at the top of every pollTick and set only by openBatch, so closeBatch sends an event
    // only when the controller opened a batch during that same poll.
    private var batchOpen = false
    // Atomic because isProcessing can be read outside the scheduler. It is set in openBatch and
    // cleared in pollTick's finally block, even when pollOnce throws.
    private val processing = AtomicBoolean(false)
    /** Trabalhos UNCERTAIN já existentes ao iniciar (ou já confirmados) — não entram no aviso. */
    private var uncertainBaseline: Set<String> = emptySet()
    // Uncertain job ids found after the last poll minus the baseline. This is what the snapshot
    // reports as pending.
    private var uncertainNow: Set<String> = emptySet()
    private var state = AgentState.STOPPED
    private var message = ""

    /** true entre a abertura do lote e o fim do poll que o processou. */
    val isProcessing: Boolean get() = processing.get()

    val isRunning: Boolean get() = synchronized(lock) { running }

    private var realtimeConnected = false

    /**
     * Momento (System.nanoTime) do último aviso de pedido novo; 0 quando não há
     * um pendente.
     */
    private val wakeAtNs = AtomicLong(0)

    /**
     * Momento (relógio da sessão) da última troca de estado do canal de aviso
     * (connected/closed). Null = nunca trocou.
     */
    internal var realtimeChangedAt: Long? = null

    // Returns false without scheduling anything if the session is already running. Otherwise begin
    // is queued with the new generation.
    fun start(): Boolean = synchronized(lock) {
        if (running) return false
        running = true
        val gen = ++generation
        pollTask = scheduler.schedule(0L) { begin(gen) }
        return true
    }

    /**
     * Encerra o loop; a impressora NÃO é desregistrada. Idempotente.
     */
    fun stop(reason: String = "Parado pelo operador") {
        // Flags and tasks change under the lock so that every pending closure turns stale
        // immediately. The slow network step of withdrawing presence is deferred to a scheduler
        // task. That task has no generation check, so it runs even though the session is no longer
        // current.
        synchronized(lock) {
            if (!running) return
            running = false
            generation++
            cancelTasksLocked()
            wake?.close()
        }
        scheduler.schedule(0L) {
            realtimeConnected = false
            withdrawPresence()
            setState(AgentState.STOPPED, reason)
        }
    }

    /** Sondagem imediata. */
    fun pollNow(): Boolean {
        // Captures the generation now, so a request made just before a stop is dropped when its
        // task runs.
        val gen = synchronized(lock) {
            if (!running) return false
            generation
        }
        scheduler.schedule(0L) {
            if (!current(gen)) return@schedule
            // The pending scheduled tick is cancelled because pollTick reschedules itself. Without
            // this, the immediate poll would start a second, parallel poll chain.
            synchronized(lock) { pollTask?.cancel(); pollTask = null }
            pollTick(gen)
        }
        return true
    }

    /** Operador confirmou as ofertas UNCERTAIN atuais: passam a fazer parte do baseline. */
    fun acknowledgeUncertain() {
        // Runs on the scheduler like other state writes. Union then clear moves the currently
        // shown ids into the baseline, so they stop appearing after later polls.
        scheduler.schedule(0L) {
            uncertainBaseline = uncertainBaseline + uncertainNow
            uncertainNow = emptySet()
            emit()
        }
    }

    private fun begin(gen: Int) {
        if (!current(gen)) return
        startedAt = clock()
        pollFailures = 0
        heartbeatFailures = 0
        lastHeartbeatOk = null
        lastPollOk = null
        lastReport = null
        jobsProcessed = 0
        lastError = null
        lastJobAt = null
        // Uncertain jobs that already exist at startup go into the baseline, so only ones that
        // appear during this session are reported.
        uncertainBaseline = controller.uncertainJobIds()
        uncertainNow = emptySet()
        realtimeConnected = false
        setState(AgentState.CONNECTING, "Conectando…")
        // The first poll runs inline. The heartbeat chain starts only if that poll left this
        // generation running, because a terminal poll outcome has already bumped the generation.
        pollTick(gen)
        synchronized(lock) {
            if (running && generation == gen) {
                heartbeatTask = scheduler.schedule(0L) { heartbeatTick(gen) }
            }
        }
        // Conecta DEPOIS da varredura inicial: um pedido anterior é encontrado
        // pelo poll. Sem canal, openWake não faz nada.
        openWake(gen)
    }

    // Listener callbacks can arrive on the channel's own thread. Connection flags are therefore
    // written inside scheduler tasks guarded by current(gen), while pollNow does its own
    // generation check.
    private fun openWake(gen: Int) {
        val channel = wake ?: return
        synchronized(lock) {
            if (!running || generation != gen) return
            channel.open(object : WakeListener {
                override fun onConnected() {
                    scheduler.schedule(0L) {
                        if (current(gen)) {
                            realtimeConnected = true
                            realtimeChangedAt = clock()
                            emit()
                        }
                    }
                    // Connecting triggers an immediate poll on top of the regular schedule.
                    pollNow()
                }

                override fun onDisconnected() {
                    scheduler.schedule(0L) {
                        if (current(gen)) {
                            realtimeConnected = false
                            realtimeChangedAt = clock()
                            emit()
                            // A partir daqui o loop volta ao ritmo de idle cheio
                            // ate o canal conectar de novo.
                        }
                    }
                }

                override fun onWake() {
                    // The timestamp is consumed by the next pollTick and passed to pollOnce as
                    // sinceNs.
                    wakeAtNs.set(System.nanoTime())
                    runCatching { onWorkSignal() }
                    pollNow()
                }

                // Unlike the other callbacks, this runs onCheckRequest directly on the caller's
                // thread after an inline generation check.
                override fun onCheck(checkId: String) {
                    val active = synchronized(lock) { running && generation == gen }
                    if (active) runCatching { onCheckRequest(checkId) }
                }
            })
        }
    }

    // --- POLLING ---

    private fun pollTick(gen: Int) {
        if (!current(gen)) return
        val target = binding()
        // Reset before polling, so a report from a poll that opened no batch is recorded without
        // sending batch events.
        batchOpen = false
        val outcome = if (target == null) {
            // Sem destino local não há o que sondar.
            PollOutcome(
                PollStatus.NOT_CONFIRMED,
                "Configure IP, porta e protocolo na tela principal.",
            )
        } else {
            // getAndSet consumes the pending wake, so it is passed to exactly one poll. The value
            // 0, meaning no wake, becomes null.
            val sinceNs = wakeAtNs.getAndSet(0L).takeIf { it != 0L }
            try {
                controller.pollOnce(target, config.batchLimit, sinceNs) { jobs ->
                    if (current(gen)) openBatch(jobs)
                }
            } finally {
                processing.set(false)
            }
        }
        // pollOnce may block, and the session can be stopped meanwhile, so results from a stale
        // generation are discarded here.
        if (!current(gen)) return

        when (outcome.status) {
            PollStatus.PROCESSED -> {
                // Read before the reset, so the recovery check below can still see that the
                // previous polls failed.
                val wasFailing = pollFailures > 0
                pollFailures = 0
                lastPollOk = clock()
                lastError = null
                announce()
                val report = outcome.report
                if (report != null) {
                    closeBatch(report)
                }
                // Set difference. For example, ids {a,b,c} with a baseline of {a} give pending
                // {b,c}.
                uncertainNow = controller.uncertainJobIds() - uncertainBaseline
                setState(AgentState.WAITING, outcome.message)
                // Houve RECUPERAÇÃO de queda: prova fresca de que o alvo está vivo agora.
                if (wasFailing && heartbeatFailures > 0) {
                    // When polling recovers while heartbeats are still backing off, the heartbeat
                    // fires now instead of waiting out its delay.
                    rescheduleHeartbeat(gen, 0L)
                }
                // Any handled job, including rejected ones, marks activity for nextPollDelay.
                // jobsProcessed in closeBatch does not count rejected jobs.
                if ((report?.let { it.printed + it.notDelivered + it.uncertain + it.rejected } ?: 0) > 0) {
                    lastJobAt = clock()
                }
                schedulePoll(gen, nextPollDelay())
            }
            PollStatus.UNREACHABLE,
            PollStatus.SERVER_ERROR,
            -> {
                pollFailures++
                lastError = outcome.message
                setState(
                    if (outcome.status == PollStatus.UNREACHABLE) {
                        AgentState.OFFLINE
                    } else {
                        AgentState.SERVER_ERROR
                    },
                    outcome.message,
                )
                // Poll retries grow from pollIntervalMs. With failures=3 the delay is
                // pollIntervalMs*4, capped at pollRetryMaxMs.
                schedulePoll(
                    gen,
                    backoff(pollFailures, config.pollIntervalMs, config.pollRetryMaxMs),
                )
            }
            // Estados terminais: não adianta repetir.
            PollStatus.CONTRACT_DISABLED -> terminate(gen, AgentState.CONTRACT_DISABLED, outcome.message)
            PollStatus.CREDENTIALS_REJECTED -> terminate(gen, AgentState.CREDENTIALS_INVALID, outcome.message)
            PollStatus.NOT_ENROLLED -> terminate(gen, AgentState.NOT_ENROLLED, outcome.message)
            PollStatus.NOT_CONFIRMED,
            PollStatus.DESTINATION_CHANGED,
            -> terminate(gen, AgentState.PROTOCOL_NOT_CONFIRMED, outcome.message)
            else -> Unit
        }
    }

    // --- HEARTBEAT (independente do polling) ---

    private fun heartbeatTick(gen: Int) {
        if (!current(gen)) return
        val base = heartbeatInfo()
        val info = base.copy(
            uptimeSeconds = (clock() - startedAt).coerceAtLeast(0) / 1000,
            jobsProcessedSinceStart = jobsProcessed,
            lastError = lastError,
            device = base.device
                ?.let { device ->
                    runCatching {
                        // Adds a noticeChannel object to the device JSON. sinceMs is the time
                        // elapsed since the last channel state change, or JSON null if it never
                        // changed. The device is rebuilt from its string form, and any failure
                        // keeps the original device unchanged.
                        val realtime = JSONObject()
                            .put("connected", realtimeConnected)
                            .put(
                                "sinceMs",
                                realtimeChangedAt
                                    ?.let { (clock() - it).coerceAtLeast(0) }
                                    ?: JSONObject.NULL,
                            )
                        JSONObject(device.toString()).put("noticeChannel", realtime)
                    }.getOrNull() ?: device
                },
        )
        // A null result from the controller is treated as not enrolled and ends the session.
        val result = controller.heartbeat(info)
        if (!current(gen)) return
        when (result) {
            null -> terminate(gen, AgentState.NOT_ENROLLED, "Agente não registrado neste alvo.")
            is CloudResult.Ok -> {
                heartbeatFailures = 0
                lastHeartbeatOk = clock()
                emit()
                rescheduleHeartbeat(gen, config.heartbeatIntervalMs)
            }
            is CloudResult.Rejected -> when (result.kind) {
                // Authorization-type rejections are terminal. Other rejected statuses go through
                // the retrying failure path.
                RejectKind.UNAUTHORIZED,
                RejectKind.FORBIDDEN,
                RejectKind.NOT_CLOUD_AGENT,
                RejectKind.BAD_CREDENTIALS,
                -> terminate(
                    gen,
                    AgentState.CREDENTIALS_INVALID,
                    "Heartbeat recusado (HTTP ${result.status}): ${result.error}",
                )
                RejectKind.CONTRACT_DISABLED ->
                    terminate(gen, AgentState.CONTRACT_DISABLED, result.error)
                else -> heartbeatFailed(gen, "Heartbeat falhou (HTTP ${result.status}): ${result.error}")
            }
            is CloudResult.Unreachable ->
                heartbeatFailed(gen, "Heartbeat sem conexão: ${result.message}")
        }
    }

    private fun heartbeatFailed(gen: Int, why: String) {
        heartbeatFailures++
        lastError = why
        log(why)
        emit()
        // Base retryBaseMs, capped at the normal heartbeatIntervalMs, so a failing heartbeat never
        // waits longer than a healthy one. For example, failures=1 gives retryBaseMs and
        // failures=2 gives twice that.
        val base = backoff(heartbeatFailures, config.retryBaseMs, config.heartbeatIntervalMs)
        rescheduleHeartbeat(gen, base)
    }

    /**
     * Liga a presença no painel por eventos: AGENT_STARTED e, se aceito,
     * PRINTER_READY. Tenta a cada ciclo até ser aceito; a falha não para o agente.
     */
    private fun announce() {
        // Retried on every successful poll and every opened batch until AGENT_STARTED returns Ok.
        // The PRINTER_READY result that follows is not checked.
        if (announced) return
        when (val result = controller.sendEvent(AgentEvent.AGENT_STARTED)) {
            is CloudResult.Ok -> {
                announced = true
                log("PRESENÇA: AGENT_STARTED aceito — o agente aparece online no painel")
                controller.sendEvent(
                    AgentEvent.PRINTER_READY,
                    binding()?.let { JSONObject().put("printerName", "${it.protocol} ${it.endpoint.cloudName()}") },
                )
            }
            else -> log("PRESENÇA: AGENT_STARTED não aceito ($result) — nova tentativa no próximo ciclo")
        }
    }

    /** Retira a presença no painel (AGENT_STOPPED). Melhor esforço. */
    private fun withdrawPresence() {
        // announced is cleared before sending, so AGENT_STOPPED is attempted once whether or not
        // it is delivered.
        if (!announced) return
        announced = false
        val result = controller.sendEvent(AgentEvent.AGENT_STOPPED)
        log(
            if (result is CloudResult.Ok) "PRESENÇA: AGENT_STOPPED aceito"
            else "PRESENÇA: AGENT_STOPPED não entregue ($result) — o painel marca indisponível quando o sinal envelhecer",
        )
    }

    // --- LOTE ↔ EVENTOS ---

    private fun openBatch(jobs: Int) {
        // Presence is attempted before PRINT_STARTED, so the start event can follow AGENT_STARTED
        // on the first batch.
        announce()
        batchOpen = true
        processing.set(true)
        setState(AgentState.PROCESSING, "Processando $jobs trabalho(s)…")
        // The dispatcher may run the send elsewhere. By default it runs inline on the tick thread.
        eventDispatcher {
            controller.sendEvent(AgentEvent.PRINT_STARTED, JSONObject().put("jobs", jobs))
        }
    }

    private fun closeBatch(report: BatchReport) {
        lastReport = report
        // Counted before the batchOpen check, so reports from polls that opened no batch still add
        // to the total.
        jobsProcessed += report.printed + report.notDelivered + report.uncertain
        if (!batchOpen) return // lote não foi aberto (não havia o que processar)
        batchOpen = false
        // Não entregues ou incertos viram PRINT_FAILED; só impressos, PRINT_FINISHED;
        // nada impresso, PRINTER_READY.
        val friction = report.notDelivered + report.uncertain
        // For example, printed=3, notDelivered=1, uncertain=0 gives friction 1, so PRINT_FAILED
        // carries all three counts and lastError is set. A report with printed=3 and nothing else
        // gives PRINT_FINISHED.
        if (friction > 0) {
            lastError = "lote com $friction falha(s): não entregues=${report.notDelivered}, incertos=${report.uncertain}"
            val payload = JSONObject()
                .put("printed", report.printed)
                .put("notDelivered", report.notDelivered)
                .put("uncertain", report.uncertain)
            eventDispatcher {
                controller.sendEvent(AgentEvent.PRINT_FAILED, payload)
            }
        } else if (report.printed > 0) {
            eventDispatcher {
                controller.sendEvent(
                    AgentEvent.PRINT_FINISHED,
                    JSONObject().put("printed", report.printed),
                )
            }
        } else {
            eventDispatcher {
                controller.sendEvent(AgentEvent.PRINTER_READY, null)
            }
        }
    }

    // --- INTERNOS ---

    private fun terminate(gen: Int, newState: AgentState, why: String) {
        // Does the same thing as stop, but only if gen is still current, so at most one of two
        // concurrent stop or terminate calls takes effect. The remaining steps run inline on the
        // tick thread.
        synchronized(lock) {
            if (!running || generation != gen) return
            running = false
            generation++
            cancelTasksLocked()
            wake?.close()
        }
        realtimeConnected = false
        withdrawPresence()
        lastError = why
        setState(newState, why)
    }

    internal fun current(gen: Int): Boolean = synchronized(lock) { running && generation == gen }

    /** Pisca rápido enquanto os pedidos estão chegando; recua ao ritmo lento quando a fila esvazia. */
    private fun nextPollDelay(): Long {
        // If the last job is recent, the active interval is used. For example, with
        // activeWindowMs=60000 and a job 10 s ago, this returns activePollIntervalMs. After 60 s
        // it falls back to an idle interval chosen by channel state.
        val last = lastJobAt
        return if (last == null || clock() - last >= config.activeWindowMs) {
            // Com o canal de aviso conectado, usa o intervalo de idle próprio.
            if (realtimeConnected) config.realtimeIdlePollIntervalMs
            else config.idlePollIntervalMs
        } else {
            config.activePollIntervalMs
        }
    }

    private fun schedulePoll(gen: Int, delayMs: Long) = synchronized(lock) {
        if (running && generation == gen) {
            pollTask = scheduler.schedule(delayMs) { pollTick(gen) }
        }
    }

    // Cancelling first keeps a single heartbeat chain even when a recovered poll forces an early
    // tick.
    private fun rescheduleHeartbeat(gen: Int, delayMs: Long) = synchronized(lock) {
        if (running && generation == gen) {
            heartbeatTask?.cancel()
            heartbeatTask = scheduler.schedule(delayMs) { heartbeatTick(gen) }
        }
    }

    // Caller must hold lock.
    private fun cancelTasksLocked() {
        pollTask?.cancel()
        heartbeatTask?.cancel()
        pollTask = null
        heartbeatTask = null
    }

    private fun setState(newState: AgentState, text: String) {
        state = newState
        message = text
        emit()
    }

    // isRunning takes the lock, so a snapshot emitted during stop or terminate reports
    // running=false.
    private fun emit() {
        onChange(
            SessionSnapshot(
                state = state,
                message = message,
                running = isRunning,
                announcedOnline = announced,
                lastHeartbeatOkAtMs = lastHeartbeatOk,
                lastPollOkAtMs = lastPollOk,
                lastReport = lastReport,
                uncertainJobIds = uncertainNow,
                realtimeConnected = realtimeConnected,
            ),
        )
    }

    companion object {
        /** Backoff determinístico: `base * 2^(tentativas-1)` até o teto. */
        fun backoff(failures: Int, baseMs: Long, maxMs: Long): Long {
            // The exponent is clamped to 0..20, so failures of 0 or less give baseMs and the shift
            // stays bounded. For example, base 1000 with failures=4 gives 8000, then the cap
            // applies.
            val exponent = (failures - 1).coerceIn(0, 20)
            return (baseMs shl exponent).coerceAtMost(maxMs)
        }
    }
}
