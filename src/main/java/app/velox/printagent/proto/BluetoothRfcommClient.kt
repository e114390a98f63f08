/*
 * Sends print jobs and status queries to a Bluetooth RFCOMM printer through an RfcommConnector.
 * Every blocking connect, write and read runs on a short-lived worker thread, and the caller waits
 * on its Future with a deadline. Each public operation first takes the RfcommGate: probe,
 * queryStatus, check and preconnectNow give up at once if it is held, while send waits up to
 * gateWaitMs. Check or preconnect can park one open socket in the warm slot, and the next send to
 * the same address takes it, re-verifies it with the stored probe once it is older than warmTtlMs,
 * and opens a fresh socket if it cannot be used. Every attempt leaves a TryTrace, and send returns
 * the whole trail with its timings and the ACL readings taken around connect.
 */
package app.velox.printagent.proto

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

/**
 * Cliente de envio para impressoras Bluetooth Classic (SPP/RFCOMM).
 *
 * É o análogo Bluetooth do [TcpRawClient] — mesma `SendResult`, mesmos
 * `FailureKind`, mesma garantia central: **só devolve [TcpRawClient.SendResult.Delivered]
 * depois de todos os bytes serem escritos e de o socket ser fechado com sucesso**.
 *
 * Timeouts são **explícitos**: `connect()` e a escrita rodam em worker com `Future`
 * observado por prazo.
 *
 * Desfecho por caso:
 *  - não abriu → `NotSent`;
 *  - abriu e os bytes pararam de entrar → `Uncertain` com `bytesWritten` parcial;
 *  - close lança exceção → `Uncertain` (não prova o que a impressora recebeu);
 *  - tudo OK e close sem erro → `Delivered`.
 *
 * Os recursos Bluetooth passam por [RfcommConnector], então a classe é testável
 * com fakes.
 */
class BluetoothRfcommClient(
    private val connector: RfcommConnector,
    /** Trava de acesso ao canal ([RfcommGate.shared] por padrão). */
    private val gate: RfcommGate = RfcommGate.shared,
    private val nowNs: () -> Long = { System.nanoTime() },
    /** Agenda o fim do warm após o `validMs` do link. */
    private val expiryScheduler: (delayMs: Long, action: () -> Unit) -> Unit = WarmExpiry::schedule,
    /** Sensor ACL da conexão ([AclMonitor.NONE] se indisponível). */
    private val acl: AclMonitor = AclMonitor.NONE,
    /** Espera a drenagem antes do close. */
    private val sleeper: (Long) -> Unit = { ms -> if (ms > 0) Thread.sleep(ms) },
) {
    // Deadlines and sizes shared by every operation; the defaults apply whenever a caller passes
    // no Options.
    data class Options(
        val connectTimeoutMs: Long = 10_000L,
        val writeBaseTimeoutMs: Long = 15_000L,
        /** Vazão mínima assumida (bytes/s) para ampliar o timeout com o lote. */
        val minBytesPerSecond: Int = 4_000,
        val chunkSize: Int = 512,
        /** Espera para drenar o buffer interno da impressora antes do close. */
        val drain: DrainPolicy = DrainPolicy(),
        /** Quanto esperar pela trava do canal antes de desistir do envio. */
        val gateWaitMs: Long = 20_000L,
        /** Validade da conexão deixada aberta pelo [check] ou pelo pré-conectar. */
        val warmTtlMs: Long = 4_000L,
        /** Quanto tempo a conexão que respondeu à sonda fica segurada para o envio. */
        val holdMs: Long = 60_000L,
    ) {
        /**
         * The write deadline grows with the payload at the assumed minimum rate, so 20,000 bytes
         * gives 15,000 + 20,000*1000/4,000 = 20,000 ms. The divisor is clamped to at least 1, so a
         * zero or negative rate cannot divide by zero.
         */
        fun writeTimeoutMs(totalBytes: Int): Long =
            writeBaseTimeoutMs + (totalBytes.toLong() * 1000L) / minBytesPerSecond.coerceAtLeast(1)
    }

    /**
     * Quanto esperar a impressora drenar o buffer interno antes de fechar:
     * [baseMs] mais o tempo para transmitir o que cabe no buffer assumido,
     * limitado a [maxMs].
     */
    data class DrainPolicy(
        val baseMs: Long = 250L,
        val assumedBufferBytes: Int = 8192,
        val assumedBytesPerSecond: Int = 8000,
        val maxMs: Long = 2_000L,
    ) {
        /**
         * Only the first assumedBufferBytes of the payload count, because only that much can still
         * be queued inside the printer once the writes return.
         */
        fun drainMs(totalBytes: Int): Long {
            // For example, 3,000 bytes gives 250 + 3,000*1000/8,000 = 625 ms, and 20,000 bytes is
            // cut to 8,192, giving 250 + 1,024 = 1,274 ms.
            val drain = baseMs +
                (minOf(totalBytes, assumedBufferBytes).toLong() * 1000L) / assumedBytesPerSecond.coerceAtLeast(1)
            // The result never exceeds maxMs, whatever the payload size.
            return drain.coerceAtMost(maxMs)
        }
    }

    /** Testa alcançabilidade do serviço impressor. NÃO envia nada. */
    fun probe(
        endpoint: PrinterEndpoint.Bluetooth,
        options: Options = Options(),
    ): TcpRawClient.ProbeResult {
        // A zero wait means a probe never queues behind a send or check; it reports DEVICE_BUSY at
        // once. A failed acquire returns before the try, so release runs only after a successful
        // acquire.
        if (!gate.tryAcquire(0L)) {
            return TcpRawClient.ProbeResult.Unreachable(
                FailureKind.DEVICE_BUSY,
                "${FailureKind.DEVICE_BUSY.label}",
            )
        }
        // From here on every return path, including the early one on a refused prepare, releases
        // the gate in the finally block.
        try {
            // Descarta a conexão quente antes de abrir uma nova.
            dropWarm()
            // prepare never throws; it turns exceptions from the connector into Refused with a
            // FailureKind and a user message.
            val socket = when (val prepared = prepare(endpoint)) {
                is RfcommPrepared.Ready -> prepared.socket
                is RfcommPrepared.Refused ->
                    return TcpRawClient.ProbeResult.Unreachable(prepared.kind, prepared.message)
            }
            // connect reports failure through outcome.fail instead of throwing, and it has already
            // closed the socket when it fails.
            val outcome = connect(socket, endpoint, options)
            // A null fail means the socket is connected and now belongs to this method, which has
            // to close it.
            return when (val fail = outcome.fail) {
                null -> {
                    // The connection is not parked as warm, so a later send will open its own
                    // socket.
                    quietClose(socket) // teste de conectividade só confirma que alcança; não imprime
                    // outcome.ms is the connect time only; it does not include prepare.
                    TcpRawClient.ProbeResult.Reachable(endpoint.suffix, outcome.ms)
                }
                else -> TcpRawClient.ProbeResult.Unreachable(fail.kind, fail.message)
            }
        } finally {
            // Released only after the socket has been closed, so the next holder of the gate never
            // overlaps this connection.
            gate.release()
        }
    }

    /**
     * Lê o STATUS da impressora SEM imprimir: conecta, envia [request], acumula a
     * resposta até [isComplete] ou [replyTimeoutMs] e fecha o socket.
     *
     * @param isComplete completude por CONTEÚDO sobre os bytes acumulados.
     */
    fun queryStatus(
        endpoint: PrinterEndpoint.Bluetooth,
        request: ByteArray,
        isComplete: (ByteArray) -> Boolean,
        replyTimeoutMs: Long = 800L,
        options: Options = Options(),
    ): StatusAnswer {
        // Same no-wait gate rule as probe; a busy channel becomes NotConnected with DEVICE_BUSY.
        if (!gate.tryAcquire(0L)) {
            return StatusAnswer.NotConnected(
                FailureKind.DEVICE_BUSY,
                FailureKind.DEVICE_BUSY.label,
            )
        }
        // The gate is held for the whole connect, write and read cycle and released in the finally
        // below.
        try {
            // Any parked warm socket is closed first, so only one RFCOMM socket is open while the
            // status is read.
            dropWarm()
            // A refused prepare returns NotConnected without a socket ever having been opened.
            val socket = when (val prepared = prepare(endpoint)) {
                is RfcommPrepared.Ready -> prepared.socket
                is RfcommPrepared.Refused ->
                    return StatusAnswer.NotConnected(prepared.kind, prepared.message)
            }
            // On failure connect has already closed the socket, so only the success branch below
            // needs to close it.
            val outcome = connect(socket, endpoint, options)
            // The reply exchange only runs on a connected socket, and its own finally closes the
            // socket even if exchange throws.
            return when (val fail = outcome.fail) {
                null -> {
                    try {
                        // exchange returns whatever bytes arrived before completion, the reply
                        // deadline or a read error, together with the time spent waiting.
                        val (raw, waitedMs) = exchange(socket, StatusProbe(request, isComplete, replyTimeoutMs))
                        // Zero bytes maps to NoAnswer. Any non-empty reply maps to Answered, even
                        // one that isComplete did not accept.
                        if (raw.isEmpty()) StatusAnswer.NoAnswer(outcome.ms, waitedMs)
                        else StatusAnswer.Answered(raw, outcome.ms, waitedMs)
                    } finally {
                        // A sonda não imprime, então fecha logo.
                        quietClose(socket)
                    }
                }
                else -> StatusAnswer.NotConnected(fail.kind, fail.message)
            }
        } finally {
            // Released after the socket has been closed in the inner finally.
            gate.release()
        }
    }

    /** O que a sonda pergunta e como reconhece que a resposta já veio inteira. */
    class StatusProbe(
        val request: ByteArray,
        val isComplete: (ByteArray) -> Boolean,
        val replyTimeoutMs: Long = 800L,
    )

    /** Bytes acumulados + os dois tempos SEPARADOS que a tentativa durou. */
    sealed class StatusAnswer {
        /**
         * connectMs and replyMs are measured separately, so the time spent connecting and the time
         * spent waiting for the reply can be told apart.
         */
        data class Answered(val bytes: ByteArray, val connectMs: Long, val replyMs: Long) : StatusAnswer()
        /**
         * The socket connected, but no byte arrived before the deadline or end of stream; waitedMs
         * is how long the read lasted.
         */
        data class NoAnswer(val connectMs: Long, val waitedMs: Long) : StatusAnswer()
        /**
         * Used both when the gate is busy and when prepare or connect failed; in those cases
         * nothing was written to the printer.
         */
        data class NotConnected(val kind: FailureKind, val message: String) : StatusAnswer()
    }

    /**
     * Conexão aberta deixada pelo [check] ou pelo pré-conectar, reaproveitada
     * pelo próximo [send] para o mesmo endereço.
     *
     * Com `probe`, o envio revalida a conexão com a sonda quando ela já passou
     * do TTL do warm.
     */
    private class WarmLink(
        val address: String,
        val socket: RfcommSocket,
        val connectMs: Long,
        val openedAtNs: Long,
        val trace: TryTrace,
        val held: Boolean = false,
        val probe: StatusProbe? = null,
        /** Prazo deste warm a partir da abertura. */
        val validMs: Long? = null,
    )

    // A single shared slot holding at most one parked socket. Every reader takes it with getAndSet
    // or compareAndSet, so the same link is never handed to two users and never closed twice by
    // this class.
    private val warm = AtomicReference<WarmLink?>(null)

    /** Estado da conexão: `held` (segurada após a sonda), `open`, `connecting` ou `none`. */
    fun linkState(): String {
        /**
         * held wins over open, so a socket kept after a complete probe reply reports "held" and
         * not "open".
         */
        val link = warm.get()
        return when {
            link?.held == true -> "held"
            warm.get() != null -> "open"
            // The preconnecting flag is only consulted when no link is parked, so a background
            // open in progress shows as "connecting".
            preconnecting.get() -> "connecting"
            else -> "none"
        }
    }

    // True from the moment preconnect queues a job until that job finishes, whether it succeeds or
    // fails.
    private val preconnecting = AtomicBoolean(false)

    /** Uma thread própria: as pré-conexões são atendidas em ordem. */
    private val preconnectExecutor by lazy {
        // A daemon thread, so a queued or running preconnect does not keep the JVM alive. It is
        // created on the first preconnect call.
        Executors.newSingleThreadExecutor { r -> Thread(r, "rfcomm-preconnect").apply { isDaemon = true } }
    }

    /**
     * Abre, em segundo plano, uma conexão e a mantém como warm.
     *
     * Não faz nada se já há warm fresco para o endereço ou se outra
     * pré-conexão está em andamento.
     */
    fun preconnect(endpoint: PrinterEndpoint.Bluetooth, options: Options = Options()) {
        // The check below reads the slot without taking it, so the link stays in place for the
        // next send.
        val held = warm.get()
        // A fresh link for the same address is reused as is. A stale link, or one for another
        // printer, falls through and is replaced by preconnectNow.
        if (held != null && held.address == endpoint.address && isFresh(held, options)) return
        // Only one background open can be queued at a time; later calls return at once until the
        // flag is cleared.
        if (!preconnecting.compareAndSet(false, true)) return
        // The caller's thread returns immediately; the connect runs on the single preconnect
        // thread.
        preconnectExecutor.execute {
            try {
                // preconnectNow's Boolean result is ignored here; a failure only shows through
                // lastPreconnectFailure and linkState.
                preconnectNow(endpoint, options)
            } finally {
                // Cleared even if preconnectNow throws, so a failed attempt does not block later
                // preconnects.
                preconnecting.set(false)
            }
        }
    }

    /**
     * Abre a conexão agora, SÍNCRONO, e a mantém como warm.
     *
     * Devolve se conseguiu.
     */
    fun preconnectNow(endpoint: PrinterEndpoint.Bluetooth, options: Options = Options()): Boolean {
        // Sem espera: se o canal está ocupado, passa reto.
        if (!gate.tryAcquire(0L)) return false
        // Every return path below releases the gate in the finally block.
        try {
            // O warm anterior é fechado antes de abrir outro socket.
            dropWarm()
            // The prepare time is measured from here, so the recorded trace shows prepare and
            // connect separately.
            val startNs = nowNs()
            // A refused prepare returns false without recording a preconnect failure; only connect
            // failures are recorded.
            val socket = when (val prepared = prepare(endpoint)) {
                is RfcommPrepared.Ready -> prepared.socket
                is RfcommPrepared.Refused -> return false
            }
            // prepareMs covers only the connector's prepare call.
            val prepareMs = elapsedMs(startNs)
            // The gate is still held, so no send can start on another socket while this connect
            // runs.
            val outcome = connect(socket, endpoint, options)
            outcome.fail?.let { fail ->
                val trace = outcome.trace("preconnect", prepareMs = prepareMs)
                // The timestamp lets sendLocked include this trace only while it falls inside
                // recentFailureWindowMs.
                lastPreconnectFailure.set(PreconnectFailure(nowNs(), trace))
                // The socket was already closed inside connect, so there is nothing to park.
                return false
            }
            // Uma abertura bem-sucedida encerra a falha anterior.
            lastPreconnectFailure.set(null)
            // Parked with the plain warm TTL and no probe, so this link is never treated as held.
            keepWarm(
                WarmLink(
                    address = endpoint.address,
                    socket = socket,
                    connectMs = outcome.ms,
                    openedAtNs = nowNs(),
                    trace = outcome.trace("preconnect", prepareMs = prepareMs),
                    validMs = options.warmTtlMs,
                )
            )
            // true means a connected socket is now in the warm slot and its expiry is scheduled.
            return true
        } finally {
            // Released after the link is parked, so a send waiting on the gate finds it in the
            // slot.
            gate.release()
        }
    }

    /** Fecha a conexão warm, se houver. */
    fun dropWarm() {
        // Taking the link out with getAndSet also makes the scheduled expiry's compareAndSet fail
        // later, so the socket is closed only here.
        warm.getAndSet(null)?.let { doomed ->
            quietClose(doomed.socket)
        }
    }

    // Returns the parked link only for the same address while it is still fresh. In every case the
    // slot ends up empty.
    private fun takeWarm(address: String, options: Options): WarmLink? {
        // An empty slot returns null without closing anything.
        val link = warm.getAndSet(null) ?: return null // uso único
        // Freshness uses the link's own validMs, so a held link stays usable for holdMs (60,000 ms
        // by default) and not just warmTtlMs.
        return if (link.address == address && isFresh(link, options)) {
            link
        } else {
            // Anything taken out and not returned is closed here, so no socket is left
            // unreferenced.
            quietClose(link.socket) // expirou ou é de outra impressora
            // The caller then opens a fresh socket.
            null
        }
    }

    /** Fresco enquanto mais novo que o `validMs` do link (ou o TTL das opções). */
    private fun isFresh(link: WarmLink, options: Options): Boolean =
        (nowNs() - link.openedAtNs) / 1_000_000 < (link.validMs ?: options.warmTtlMs)

    // Última falha do pré-conectar; entra no rastro do envio seguinte enquanto recente.
    private val lastPreconnectFailure = AtomicReference<PreconnectFailure?>(null)

    // atNs comes from nowNs, so its age is compared on the same clock as every other timing in
    // this class.
    private class PreconnectFailure(val atNs: Long, val trace: TryTrace)

    /**
     * Resultado de [check]: abre UMA conexão e, com sonda, lê o status.
     * Sem sonda, a conexão fica como warm; com sonda, fica segurada se a
     * resposta veio completa e é fechada caso contrário.
     */
    sealed class CheckOutcome {
        // The connection succeeded. status is null when no probe was given, and held tells whether
        // the socket was kept.
        data class Reached(
            val connectMs: Long,
            val trace: TryTrace,
            val status: StatusAnswer?,
            /** A conexão ficou segurada para o envio. */
            val held: Boolean,
        ) : CheckOutcome()
        // trace is the attempt record; the shown check paths always fill it.
        data class NotReached(
            val kind: FailureKind,
            val message: String,
            val trace: TryTrace?,
        ) : CheckOutcome()
        /** Outra operação já estava usando o canal. */
        object Busy : CheckOutcome()
    }

    // Opens one connection and reads the status on it if a probe is given, then parks the socket
    // or closes it depending on the outcome. It never waits for the gate: if another operation
    // holds it, it returns Busy at once.
    fun check(
        endpoint: PrinterEndpoint.Bluetooth,
        probe: StatusProbe?,
        options: Options = Options(),
    ): CheckOutcome {
        // Busy is returned before the try, so the finally only releases a gate that was actually
        // acquired.
        if (!gate.tryAcquire(0L)) return CheckOutcome.Busy
        // Every path below releases the gate in the finally block, including the early returns.
        try {
            // Any parked socket is closed first, so the result describes this new connection only.
            dropWarm()
            // The start mark is shared by the refusal trace and prepareMs below.
            val startNs = nowNs()
            val socket = when (val prepared = prepare(endpoint)) {
                is RfcommPrepared.Ready -> prepared.socket
                is RfcommPrepared.Refused -> {
                    // The refusal still leaves a trace, marked phase "prepare", with only the
                    // prepare time.
                    val trace = TryTrace(
                        via = "fresh",
                        stage = "prepare",
                        ok = false,
                        kind = prepared.kind,
                        message = prepared.message,
                        ms = mapOf("prepare" to elapsedMs(startNs)),
                    )
                    // No socket exists at this point, so there is nothing to close.
                    return CheckOutcome.NotReached(prepared.kind, prepared.message, trace)
                }
            }
            // prepareMs covers only the connector's prepare call.
            val prepareMs = elapsedMs(startNs)
            // On failure connect has already closed the socket.
            val outcome = connect(socket, endpoint, options)
            // Built before the failure check, so both the NotReached and Reached results carry the
            // same connect trace.
            val trace = outcome.trace("fresh", prepareMs)
            outcome.fail?.let { fail ->
                return CheckOutcome.NotReached(fail.kind, fail.message, trace)
            }

            // Without a probe nothing is written, and the connected socket is parked for
            // warmTtlMs.
            if (probe == null) {
                // Sem sonda: a conexão vira warm.
                keepWarm(
                    WarmLink(
                        address = endpoint.address,
                        socket = socket,
                        connectMs = outcome.ms,
                        openedAtNs = nowNs(),
                        trace = trace,
                        held = false,
                        probe = null,
                        validMs = options.warmTtlMs,
                    )
                )
                // status is null because nothing was asked of the printer.
                return CheckOutcome.Reached(outcome.ms, trace, status = null, held = false)
            }

            // Writes the probe request and gathers the reply on this socket without closing it.
            val (raw, waitedMs) = exchange(socket, probe)
            // Same mapping as queryStatus: empty means NoAnswer, anything else means Answered.
            val answer = if (raw.isEmpty()) {
                StatusAnswer.NoAnswer(outcome.ms, waitedMs)
            } else {
                StatusAnswer.Answered(raw, outcome.ms, waitedMs)
            }
            // Resposta incompleta: fecha. Completa: segura a conexão por holdMs.
            if (!probe.isComplete(raw)) {
                // An incomplete reply never leaves a socket in the slot; the partial answer is
                // still returned.
                quietClose(socket)
                // held = false tells the caller that a later send will open a new socket.
                return CheckOutcome.Reached(outcome.ms, trace, answer, held = false)
            }
            // Only a socket that gave a complete reply is kept. It is marked held, carries its
            // probe for the later check, and expires after holdMs.
            keepWarm(
                WarmLink(
                    address = endpoint.address,
                    socket = socket,
                    connectMs = outcome.ms,
                    openedAtNs = nowNs(),
                    trace = trace,
                    held = true,
                    probe = probe,
                    validMs = options.holdMs,
                )
            )
            // The gate is released in the finally block, after the link is already in the slot.
            return CheckOutcome.Reached(outcome.ms, trace, answer, held = true)
        } finally {
            // Released after the link is parked or the socket closed, so a send waiting on the
            // gate sees the final state.
            gate.release()
        }
    }

    /**
     * Deixa [link] como warm, fechando o anterior.
     *
     * O fim agendado confere IDENTIDADE: só fecha se o warm ainda for este link.
     */
    private fun keepWarm(link: WarmLink) {
        // Any link still in the slot is closed before the new one takes its place.
        warm.getAndSet(link)?.let { old ->
            quietClose(old.socket)
        }
        // A link without validMs is scheduled with a zero delay. The callback holds this exact
        // link, not the slot.
        expiryScheduler(link.validMs ?: 0L) {
            // Closes only when the slot still holds this same object. If send took it, or another
            // link replaced it, the compareAndSet fails and nothing is closed.
            if (warm.compareAndSet(link, null)) {
                quietClose(link.socket)
            }
        }
    }

    /**
     * Escreve o pedido na conexão já aberta e acumula leituras (até 512 bytes)
     * até a resposta chegar inteira ([StatusProbe.isComplete]) ou o prazo vencer.
     *
     * NÃO fecha o socket.
     */
    private fun exchange(socket: RfcommSocket, probe: StatusProbe): Pair<ByteArray, Long> {
        // A new executor per call. shutdownNow in the finally interrupts a read that is still
        // blocked.
        val executor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "rfcomm-status").apply { isDaemon = true }
        }
        // Written by the worker and read by the calling thread after the deadline, so every access
        // is synchronized on it.
        val captured = ByteArrayOutputStream()
        // The elapsed time returned includes writing the request as well as waiting for the reply.
        val startNs = nowNs()
        try {
            // The request is written and flushed before any read. A write failure ends the task
            // and leaves captured empty.
            val readTask = executor.submit(Callable<Unit> {
                val out = socket.outputStream()
                out.write(probe.request)
                out.flush()
                val input = socket.inputStream()
                // Reads come in 64-byte pieces, so isComplete is checked at least every 64 bytes.
                val chunk = ByteArray(64)
                // The cap is checked before each read, so the total can exceed 512 by up to one
                // chunk. For example, 511 bytes plus a full read of 64 gives 575.
                while (captured.size() < 512) {
                    // A negative count means end of stream and stops the loop with whatever has
                    // arrived.
                    val n = input.read(chunk)
                    if (n < 0) break
                    // Only the n bytes actually read are appended; the rest of chunk may still
                    // hold old data.
                    synchronized(captured) { captured.write(chunk, 0, n) }
                    // isComplete always sees all the bytes so far, not just the latest chunk, so a
                    // reply split across reads is still recognised.
                    val seenSoFar = synchronized(captured) { captured.toByteArray() }
                    // Stops reading as soon as the accumulated bytes satisfy the caller's test.
                    if (probe.isComplete(seenSoFar)) break
                }
            })
            // Each of the three outcomes below still falls through to return the bytes captured so
            // far.
            try {
                // replyTimeoutMs bounds only this wait; it starts after the task is submitted.
                readTask.get(probe.replyTimeoutMs, TimeUnit.MILLISECONDS)
            } catch (_: TimeoutException) {
                // Prazo vencido: cancela a leitura e devolve o que veio.
                readTask.cancel(true)
            } catch (_: ExecutionException) {
                // Falha durante a leitura: devolve o que foi lido antes dela.
            } catch (_: InterruptedException) {
                // The interrupt flag is restored so the caller can still see it.
                Thread.currentThread().interrupt()
            }
            // Snapshot taken under the same lock the worker uses, so a write still in progress is
            // not read half done.
            val raw = synchronized(captured) { captured.toByteArray() }
            // The second value is wall time from before the request write until now.
            return raw to elapsedMs(startNs)
        } finally {
            // The socket is left open; only the worker thread is stopped.
            executor.shutdownNow()
        }
    }

    /** Envia [payload] à impressora, reaproveitando a conexão warm do mesmo endereço quando houver. */
    fun send(endpoint: PrinterEndpoint.Bluetooth, payload: ByteArray, options: Options = Options()): TcpRawClient.SendResult {
        // An empty payload is refused before the gate is touched, so it never waits or blocks
        // other operations.
        if (payload.isEmpty()) {
            return TcpRawClient.SendResult.NotSent(
                FailureKind.INVALID_PAYLOAD,
                "Nada a enviar: o conteúdo está vazio.",
            )
        }
        // Marks the start of the wait for the gate.
        val startNs = nowNs()
        // Espera a trava do canal por até gateWaitMs.
        if (!gate.tryAcquire(options.gateWaitMs)) {
            // The result reports how long the wait lasted before giving up.
            return TcpRawClient.SendResult.NotSent(
                FailureKind.DEVICE_BUSY,
                "${FailureKind.DEVICE_BUSY.label}: outro envio deste aplicativo ainda está conectado.",
                gateWaitMs = elapsedMs(startNs),
            )
        }
        // The time spent waiting for the gate is recorded separately and attached to every result.
        val gateWaitMs = elapsedMs(startNs)
        // Every result from sendLocked, and any exception, passes through this finally, so the
        // gate is always released.
        try {
            // Runs with the gate held, so there is at most one socket operation in flight through
            // this gate.
            return sendLocked(endpoint, payload, options, gateWaitMs)
        } finally {
            gate.release()
        }
    }

    // Tries the parked socket first, then a fresh connection, and collects a TryTrace for every
    // step into one trail.
    private fun sendLocked(
        endpoint: PrinterEndpoint.Bluetooth,
        payload: ByteArray,
        options: Options,
        gateWaitMs: Long,
    ): TcpRawClient.SendResult {
        // totalMs in Delivered is measured from here, so it excludes the time spent waiting for
        // the gate.
        val startNs = nowNs()
        // Traces are added in the order they happen: an earlier preconnect failure, the verify
        // step, the reuse attempt, then the fresh attempt.
        val trail = mutableListOf<TryTrace>()

        // Uma falha recente do pré-conectar entra no rastro deste envio.
        lastPreconnectFailure.get()
            ?.takeIf { (nowNs() - it.atNs) / 1_000_000 < recentFailureWindowMs(options) }
            ?.also { trail += it.trace }

        // takeWarm empties the slot whatever happens, so from here on this method owns the socket
        // or nothing was parked.
        var link: WarmLink? = takeWarm(endpoint.address, options)
        if (link != null) {
            // The age is recomputed after takeWarm, so time that passed since its freshness check
            // counts too.
            val heldForMs = (nowNs() - link.openedAtNs) / 1_000_000
            // Mais velha que o TTL do warm: só segue se a sonda provar que a conexão está viva.
            if (heldForMs >= options.warmTtlMs) {
                // A plain warm link has no probe. If it crossed warmTtlMs between takeWarm and
                // here, it counts as not alive.
                val sondaDestaVida = link.probe
                // The verify time is measured on its own and reported in the verify trace.
                val verifyStart = nowNs()
                // The link counts as alive only if the stored probe gets a reply that isComplete
                // accepts on this same socket.
                val alive = try {
                    sondaDestaVida != null &&
                        sondaDestaVida.isComplete(exchange(link.socket, sondaDestaVida).first)
                } catch (_: Throwable) {
                    // Any error during verification counts as not alive; it never escapes send.
                    false
                }
                // The trace is only added to the trail when verification fails; a successful check
                // leaves no separate entry.
                val verifyTrace = TryTrace(
                    via = "held",
                    stage = "verify",
                    ok = alive,
                    kind = if (alive) null else FailureKind.CONNECTION_LOST,
                    message = if (alive) null
                    else "conexão segurada sem prova de vida (${heldForMs} ms): conecta de novo",
                    ms = mapOf("verify" to elapsedMs(verifyStart)),
                )
                // A link that failed verification is closed and dropped, and the send goes on to a
                // fresh connection.
                if (!alive) {
                    trail += verifyTrace
                    // Nothing from the payload has been written to this socket yet.
                    quietClose(link.socket)
                    // Clearing the variable skips the reuse branch below.
                    link = null
                }
            }
        }

        // Reuse is tried only when a link survived takeWarm and, if it was old enough,
        // verification.
        if (link != null) {
            // For example, a link opened 1,500 ms ago reports warmAgeMs = 1,500 on Delivered.
            val warmAgeMs = (nowNs() - link.openedAtNs) / 1_000_000
            // The trace records whether the socket was held after a probe or came from a plain
            // preconnect or check.
            val via = if (link.held) "held" else "preconnect"
            // preconnected = true is passed on to Delivered, and the link's own opening trace is
            // the prefix of the write trace.
            val (result, trace) = writeAndClose(
                link.socket, payload, options, startNs, link.connectMs, endpoint, true, via, link.trace,
            )
            // The reuse trace is kept whatever the outcome, including when it falls through to a
            // fresh attempt.
            trail += trace
            // Delivered and Uncertain end the send. Only NotSent, where no write started, leads to
            // a second attempt, so no byte is sent twice.
            when (result) {
                is TcpRawClient.SendResult.Delivered ->
                    return result.copy(tries = trail.toList(), gateWaitMs = gateWaitMs, linkAgeMs = warmAgeMs)
                is TcpRawClient.SendResult.Uncertain ->
                    return result.copy(tries = trail.toList(), gateWaitMs = gateWaitMs)
                // Nada foi escrito: segue para uma conexão nova.
                is TcpRawClient.SendResult.NotSent -> quietClose(link.socket)
            }
        }

        // The fresh attempt times its own prepare step.
        val prepStart = nowNs()
        // A refused prepare ends the send as NotSent with the whole trail collected so far.
        val socket = when (val prepared = prepare(endpoint)) {
            is RfcommPrepared.Ready -> prepared.socket
            is RfcommPrepared.Refused -> {
                // Recorded with phase "prepare" and via "fresh", so it is distinct from any reuse
                // failure before it.
                trail += TryTrace(
                    via = "fresh", stage = "prepare", ok = false,
                    kind = prepared.kind, message = prepared.message,
                    ms = mapOf("prepare" to elapsedMs(prepStart)),
                )
                // Nothing was written on this path, so NotSent is returned along with the gate
                // wait.
                return TcpRawClient.SendResult.NotSent(
                    prepared.kind, prepared.message,
                    tries = trail.toList(), gateWaitMs = gateWaitMs,
                )
            }
        }
        // prepMs goes into both the failure trace and the success trace.
        val prepMs = elapsedMs(prepStart)

        // On failure connect has already closed this socket.
        val connect = connect(socket, endpoint, options)
        // A connect failure ends the send; there is no further attempt.
        connect.fail?.let {
            // The connect failure trace carries the ACL readings from connect.
            trail += connect.trace("fresh", prepareMs = prepMs)
            // Uma falha recente do pré-conectar também conta contra repetir.
            val priorAmbiguous = lastPreconnectFailure.getAndSet(null)
                ?.let { failure -> (nowNs() - failure.atNs) / 1_000_000 < recentFailureWindowMs(options) } == true
            // The third argument is false when a preconnect failure inside the window was still
            // recorded. For example, with the default window of 19,000 ms, one from 5 s earlier
            // counts; getAndSet also clears that record so it counts only once.
            return TcpRawClient.SendResult.NotSent(
                it.kind, it.message, !priorAmbiguous, trail.toList(), gateWaitMs,
            )
        }
        // Um socket aberto cancela a falha anterior.
        lastPreconnectFailure.set(null)

        // preconnected = false and via "fresh"; the connect trace becomes the prefix of the write
        // trace.
        val (result, trace) = writeAndClose(
            socket, payload, options, startNs, connect.ms, endpoint, false, "fresh",
            connect.trace("fresh", prepareMs = prepMs),
        )
        // The last trace of the trail always describes this fresh attempt.
        trail += trace
        // Each branch attaches the full trail and the gate wait; warmAgeMs is only set on the
        // reuse path.
        return when (result) {
            is TcpRawClient.SendResult.Delivered -> result.copy(tries = trail.toList(), gateWaitMs = gateWaitMs)
            is TcpRawClient.SendResult.NotSent -> result.copy(tries = trail.toList(), gateWaitMs = gateWaitMs)
            is TcpRawClient.SendResult.Uncertain -> result.copy(tries = trail.toList(), gateWaitMs = gateWaitMs)
        }
    }

    /** Janela em que uma falha do pré-conectar ainda conta para o envio. */
    private fun recentFailureWindowMs(options: Options): Long =
        options.warmTtlMs + options.connectTimeoutMs + 5_000

    // message is the text shown to the user. original is the described cause kept for the trace,
    // and it is null for timeouts and interrupts.
    private class ConnectFail(val kind: FailureKind, val message: String, val errorClass: String, val original: String?)

    /** Desfecho do connect com as marcas que a auditoria precisa. */
    private class ConnectOutcome(
        val fail: ConnectFail?,
        val ms: Long,
        val aclBefore: Boolean?,
        /** ACL ativo ao fim do connect (nulo = desconhecido). */
        val aclUp: Boolean?,
        /** Quando o ACL subiu durante o connect, em ms desde o início. */
        val aclUpMs: Long?,
    ) {
        /**
         * The trace stores the prepare and connect times separately, plus the three ACL readings.
         * The message is the raw cause, not the user text.
         */
        fun trace(via: String, prepareMs: Long): TryTrace = TryTrace(
            via = via,
            stage = "connect",
            ok = fail == null,
            kind = fail?.kind,
            errorClass = fail?.errorClass,
            message = fail?.original,
            ms = mapOf("prepare" to prepareMs, "connect" to ms),
            aclBefore = aclBefore,
            aclUp = aclUp,
            aclUpMs = aclUpMs,
        )
    }

    /**
     * Escreve o payload em blocos num worker com prazo, espera a drenagem e fecha
     * o socket. O socket é sempre fechado ao sair.
     *
     * [prefixedTrace] é o rastro da abertura desta conexão; o trace devolvido
     * continua a partir dele com a fase de escrita ou de fechamento.
     */
    private fun writeAndClose(
        socket: RfcommSocket,
        payload: ByteArray,
        options: Options,
        startedNs: Long,
        connectMs: Long,
        endpoint: PrinterEndpoint.Bluetooth,
        preconnected: Boolean,
        via: String,
        prefixedTrace: TryTrace,
    ): Pair<TcpRawClient.SendResult, TryTrace> {
        // Keeps the opening trace's timings and ACL fields but clears its outcome, so the returned
        // trace only reports this write and close.
        val trace = prefixedTrace.copy(via = via, ok = false, kind = null, errorClass = null, message = null)
        // Updated by the worker after each chunk and read by this thread on failure, so a partial
        // count can be reported.
        val bytesWritten = AtomicLong(0)
        // Set just before each write call, so a failure inside the first write still counts as
        // started and is reported as Uncertain, not NotSent.
        val writeStarted = AtomicBoolean(false)
        // A new executor per call; the finally stops it on every exit path.
        val writeExecutor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "rfcomm-write").apply { isDaemon = true }
        }
        try {
            // Writes and flushes on the worker so the caller can enforce writeTimeoutMs.
            val writeTask = writeExecutor.submit(
                Callable<Unit> {
                    val out = socket.outputStream()
                    var offset = 0
                    while (offset < payload.size) {
                        // For example, 1,300 bytes with chunkSize 512 are written as 512, 512 and
                        // 276.
                        val len = minOf(options.chunkSize, payload.size - offset)
                        writeStarted.set(true)
                        out.write(payload, offset, len)
                        offset += len
                        // Counted only after the write call returns, so bytesWritten never
                        // includes a chunk whose write did not finish.
                        bytesWritten.addAndGet(len.toLong())
                    }
                    // The flush is inside the task, so it is also covered by the deadline.
                    out.flush()
                },
            )

            // Computed from the full payload size, as in Options.writeTimeoutMs.
            val writeTimeoutMs = options.writeTimeoutMs(payload.size)
            val t0 = nowNs()
            try {
                // Blocks until the worker finishes, fails, or the deadline passes.
                writeTask.get(writeTimeoutMs, TimeUnit.MILLISECONDS)
            } catch (timeout: TimeoutException) {
                // The socket is closed before returning; the result reports the bytes counted so
                // far.
                quietClose(socket)
                return TcpRawClient.SendResult.Uncertain(
                    FailureKind.WRITE_TIMEOUT, bytesWritten.get(), payload.size,
                    "${FailureKind.WRITE_TIMEOUT.label} (${writeTimeoutMs} ms): a impressora parou de aceitar dados.",
                ) to trace.copy(
                    stage = "write", kind = FailureKind.WRITE_TIMEOUT,
                    errorClass = timeout.javaClass.name,
                    ms = trace.ms + ("write" to elapsedMs(t0)),
                    bytes = bytesWritten.get(), total = payload.size,
                )
            } catch (exec: ExecutionException) {
                // Closed before deciding between NotSent and Uncertain.
                quietClose(socket)
                // The worker's own exception is used when there is one, so the kind and message
                // reflect the real failure.
                val cause = exec.cause ?: exec
                // No write call was made (for example, outputStream() threw), so no byte can have
                // reached the printer.
                if (!writeStarted.get()) {
                    // A SecurityException means a missing permission; anything else is treated as
                    // a connect failure.
                    val kind = if (cause is SecurityException) FailureKind.PERMISSION_DENIED else FailureKind.CONNECT_FAILED
                    return TcpRawClient.SendResult.NotSent(
                        kind, "${kind.label}: ${describe(cause)}",
                    ) to trace.copy(
                        stage = "write", kind = kind,
                        errorClass = cause.javaClass.name, message = describe(cause),
                        bytes = 0L, total = payload.size,
                    )
                }
                // At least one write call was made, so part of the data may have reached the
                // printer.
                return TcpRawClient.SendResult.Uncertain(
                    FailureKind.CONNECTION_LOST, bytesWritten.get(), payload.size,
                    "${FailureKind.CONNECTION_LOST.label}: ${describe(cause)}",
                ) to trace.copy(
                    stage = "write", kind = FailureKind.CONNECTION_LOST,
                    errorClass = cause.javaClass.name, message = describe(cause),
                    ms = trace.ms + ("write" to elapsedMs(t0)),
                    bytes = bytesWritten.get(), total = payload.size,
                )
            } catch (interrupted: InterruptedException) {
                // The interrupt flag is restored for the caller before the socket is closed.
                Thread.currentThread().interrupt()
                quietClose(socket)
                return TcpRawClient.SendResult.Uncertain(
                    FailureKind.CONNECTION_LOST, bytesWritten.get(), payload.size, "Envio interrompido.",
                ) to trace.copy(
                    stage = "write", kind = FailureKind.CONNECTION_LOST,
                    errorClass = interrupted.javaClass.name,
                    bytes = bytesWritten.get(), total = payload.size,
                )
            }
            // Time from submitting the write until the worker finished, including the flush.
            val writeMs = (nowNs() - t0) / 1_000_000

            // Drena o buffer
            val drainCappedMs = options.drain.drainMs(payload.size)
            // Waits before closing so the printer has time to take the last bytes from its buffer. An
            // interrupt cuts the wait short and is kept for the caller; every byte was written.
            try {
                sleeper(drainCappedMs)
            } catch (_: InterruptedException) {
                Thread.currentThread().interrupt()
            }

            // Fecha o próprio socket; uma falha aqui deixa a entrega incerta.
            val tClose = nowNs()
            // This close is the one whose exception decides between Delivered and Uncertain.
            try {
                socket.close()
            } catch (close: IOException) {
                // All chunks were counted as written, so bytesSent equals the payload size even
                // though the close failed.
                return TcpRawClient.SendResult.Uncertain(
                    FailureKind.CONNECTION_LOST, payload.size.toLong(), payload.size,
                    "Todos os bytes foram escritos, mas o fechamento falhou: ${describe(close)}",
                ) to trace.copy(
                    stage = "close", kind = FailureKind.CONNECTION_LOST,
                    errorClass = close.javaClass.name, message = describe(close),
                    ms = trace.ms + mapOf("write" to writeMs, "drain" to drainCappedMs),
                    bytes = payload.size.toLong(), total = payload.size,
                )
            }
            // Measured from sendLocked's start, so it includes any verification, reuse attempt,
            // prepare and connect.
            val totalMs = (nowNs() - startedNs) / 1_000_000
            // Tudo escrito e `socket.close` sem exceção.
            return TcpRawClient.SendResult.Delivered(
                payload.size, endpoint.suffix, connectMs, totalMs, writeMs, drainCappedMs, preconnected,
            ) to trace.copy(
                stage = "close", ok = true,
                ms = trace.ms + mapOf(
                    "write" to writeMs, "drain" to drainCappedMs, "close" to elapsedMs(tClose),
                ),
                bytes = payload.size.toLong(), total = payload.size,
            )
        } finally {
            // Runs on every exit path. It stops any write still blocked on the worker, and
            // quietClose absorbs a second close after one already made.
            writeExecutor.shutdownNow()
            quietClose(socket)
        }
    }

    // ---- prepare / connect (connect em worker com Future observado) ----

    private fun prepare(endpoint: PrinterEndpoint.Bluetooth): RfcommPrepared =
        try {
            // Exceptions from the connector are turned into Refused below, so callers only handle
            // the sealed result.
            connector.prepare(endpoint.address)
        } catch (permission: SecurityException) {
            // SecurityException is caught first so a missing permission gets its own kind instead
            // of CONNECT_FAILED.
            RfcommPrepared.Refused(
                FailureKind.PERMISSION_DENIED,
                "${FailureKind.PERMISSION_DENIED.label}: ${describe(permission)}",
            )
        } catch (other: Exception) {
            // Any other exception from prepare is reported as CONNECT_FAILED.
            RfcommPrepared.Refused(FailureKind.CONNECT_FAILED, "${FailureKind.CONNECT_FAILED.label}: ${describe(other)}")
        }

    // Runs socket.connect() on a worker with connectTimeoutMs, closes the socket on any failure,
    // and returns the ACL readings alongside the outcome.
    private fun connect(socket: RfcommSocket, endpoint: PrinterEndpoint.Bluetooth, options: Options): ConnectOutcome {
        // Estado do ACL antes da tentativa.
        val aclBefore = acl.isUp(endpoint.address)
        // The same start mark is used for connectMs and to decide whether the ACL came up during
        // the attempt.
        val startedNs = nowNs()
        // A new daemon executor per attempt, stopped in the finally.
        val connectExecutor = Executors.newSingleThreadExecutor { r ->
            Thread(r, "rfcomm-connect").apply { isDaemon = true }
        }
        // Stays null on success; each catch below sets it.
        var failure: ConnectFail? = null
        try {
            // The blocking connect runs on the worker so this thread can stop waiting at the
            // deadline.
            val connectTask = connectExecutor.submit(
                Callable<Unit> { socket.connect() },
            )
            try {
                // Only this wait is bounded; after a timeout the worker is stopped in the finally.
                connectTask.get(options.connectTimeoutMs, TimeUnit.MILLISECONDS)
            } catch (timeout: TimeoutException) {
                // The socket is closed before the task is cancelled.
                quietClose(socket)
                connectTask.cancel(true)
                failure = ConnectFail(
                    FailureKind.CONNECT_TIMEOUT,
                    "${FailureKind.CONNECT_TIMEOUT.label} (${options.connectTimeoutMs} ms): $endpoint",
                    timeout.javaClass.name, null,
                )
            } catch (exec: ExecutionException) {
                // ExecutionException wraps what socket.connect threw; classify decides the kind
                // from that cause.
                quietClose(socket)
                failure = classify(exec.cause ?: exec, endpoint)
            } catch (interrupted: InterruptedException) {
                // The interrupt flag is restored and the attempt is reported as CONNECT_FAILED.
                Thread.currentThread().interrupt()
                quietClose(socket)
                failure = ConnectFail(
                    FailureKind.CONNECT_FAILED,
                    "Conexão interrompida antes do envio: $endpoint",
                    interrupted.javaClass.name, null,
                )
            }
        } finally {
            // Interrupts a worker still blocked in connect after a timeout or interrupt.
            connectExecutor.shutdownNow()
        }
        // Includes the full wait, so a timeout reports about connectTimeoutMs.
        val connectMs = elapsedMs(startedNs)
        // The sensor's last time the ACL came up, or null if it has none.
        val sensorUp = acl.lastUpAtNs(endpoint.address)
        // For example, a start mark of 1,000,000,000 ns and a rise at 1,350,000,000 ns give
        // aclUpMs = 350.
        val aclUpMs = if (sensorUp != null && sensorUp >= startedNs) (sensorUp - startedNs) / 1_000_000 else null
        // The checks are in order of strength: a rise seen during the attempt, then up beforehand,
        // then down.
        val aclUp = when {
            sensorUp != null && sensorUp >= startedNs -> true // subiu durante a tentativa
            aclBefore == true -> true // já estava ativo antes
            // isUp is asked again only when aclBefore was null, because a false already decides
            // the result.
            aclBefore == false || acl.isUp(endpoint.address) == false -> false
            else -> null // sem informação do sensor
        }
        // fail is null only when connect returned within the deadline without throwing.
        return ConnectOutcome(failure, connectMs, aclBefore, aclUp, aclUpMs)
    }

    // Only SecurityException gets its own kind; every other cause becomes CONNECT_FAILED, with the
    // endpoint in the user message.
    private fun classify(throwable: Throwable, endpoint: PrinterEndpoint.Bluetooth): ConnectFail {
        if (throwable is SecurityException) {
            return ConnectFail(
                FailureKind.PERMISSION_DENIED,
                "${FailureKind.PERMISSION_DENIED.label}: ${describe(throwable)}",
                throwable.javaClass.name, describe(throwable),
            )
        }
        // Qualquer outra falha do connect vira CONNECT_FAILED.
        return ConnectFail(
            FailureKind.CONNECT_FAILED,
            "${FailureKind.CONNECT_FAILED.label} (${endpoint}): ${describe(throwable)}",
            throwable.javaClass.name, describe(throwable),
        )
    }

    // Falls back to the simple class name when the exception has no message, then passes the text
    // through BluetoothIds.redact.
    private fun describe(throwable: Throwable): String =
        BluetoothIds.redact(throwable.message ?: throwable.javaClass.simpleName)

    // Clamped at zero, so a start mark later than the current reading never gives a negative
    // duration.
    private fun elapsedMs(fromNs: Long): Long =
        ((nowNs() - fromNs) / 1_000_000).coerceAtLeast(0)

    // Any exception from close is swallowed, so cleanup paths never replace the result already
    // chosen.
    private fun quietClose(socket: RfcommSocket) {
        runCatching { socket.close() }
    }
}
