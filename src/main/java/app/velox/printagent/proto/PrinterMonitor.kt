/*
 * Checks whether the saved printer destination answers and publishes the outcome as a
 * PrinterStatus, through one process-wide singleton. check() runs on the caller's thread and
 * applies a 30 s throttle and a one-at-a-time flag, then chooses the Bluetooth path, the
 * no-destination shortcut or the network path. Blocking probes run on a single daemon worker
 * thread. set() stores the status at once and posts listener callbacks to the main looper. Every
 * path must clear the running flag, or all later checks would be dropped. The worker writes
 * pendingChoice, and the screen consumes it with takePendingChoice.
 */
package app.velox.printagent.proto

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Conferência eventual do equipamento, cujo resultado alimenta o indicador
 * "Equipamento: …".
 *
 * Serializada (no máximo uma conferência por vez, qualquer que seja o gatilho),
 * com debounce contra rajadas de chamadas e totalmente fora da thread
 * principal: a busca de equipamento e o teste de porta são trabalho de
 * rede/Bluetooth bloqueante e rodam no worker; só o ANÚNCIO do resultado é
 * postado de volta à thread principal.
 */
object PrinterMonitor {

    /**
     * Throttle window measured with elapsedRealtime, so changes to the wall clock don't affect it;
     * e.g. last check at 100_000 ms and a call at 120_000 ms gives 20_000 < 30_000, so the call
     * returns unless force is set.
     */
    private const val MIN_INTERVAL_MS = 30_000L

    /** Último estado conhecido — lido pela UI ao (re)montar a tela. */
    @Volatile
    var status: PrinterStatus = PrinterStatus.Checking
        private set

    /**
     * Escolha pendente deixada pela busca quando a UI precisa confirmar o
     * equipamento. null quando não há escolha a fazer.
     */
    @Volatile
    var pendingChoice: PrinterLocator.Result.Choose? = null
        /**
         * Written only by the worker when the locator returns Choose and cleared only by
         * takePendingChoice, so a later check that finds the printer does not clear an old choice.
         */
        private set

    /** Consome a escolha pendente (a tela resolveu). */
    fun takePendingChoice(): PrinterLocator.Result.Choose? =
        pendingChoice.also { pendingChoice = null }

    /**
     * CopyOnWriteArraySet lets listeners be added or removed from any thread while a posted loop
     * iterates a snapshot; removal needs the same lambda instance that was added, and adding that
     * instance twice stores it once.
     */
    private val listeners = CopyOnWriteArraySet<(PrinterStatus) -> Unit>()

    /**
     * Claimed by compareAndSet in check() and released either in each early-return branch or in
     * the worker's finally block.
     */
    private val running = AtomicBoolean(false)

    /**
     * 0 means no check has run yet, so the first call is never throttled.
     */
    @Volatile
    private var lastCheckAt = 0L

    /** Thread única dedicada às conferências. */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "printer-monitor").apply { isDaemon = true }
    }

    /** Entrega do anúncio na thread principal. */
    private val ui = Handler(Looper.getMainLooper())

    fun addListener(l: (PrinterStatus) -> Unit) {
        listeners.add(l)
    }

    fun removeListener(l: (PrinterStatus) -> Unit) {
        listeners.remove(l)
    }

    /**
     * The field changes immediately, but listeners run later on the main thread with the captured
     * s, so each published value reaches them in posting order even if status has changed since.
     */
    fun set(s: PrinterStatus) {
        status = s
        ui.post {
            for (l in listeners) {
                l(s)
            }
        }
    }

    /**
     * Confere a impressora, no máximo uma vez por [MIN_INTERVAL_MS] (exceto em
     * [force]).
     *
     * [bluetoothConnect] é repassado à sonda do caminho Bluetooth: `true`
     * (padrão) conecta de fato; `false` não abre o canal.
     */
    fun check(
        context: Context,
        reason: String,
        force: Boolean = false,
        bluetoothConnect: Boolean = true,
        /**
         * [quiet] = true NÃO publica o estado intermediário "conferindo": a UI
         * mantém o último estado válido enquanto a sonda roda e só atualiza no
         * resultado real.
         */
        quiet: Boolean = false,
    ) {
        // The application context is what the worker closures and DestinationStore keep, rather
        // than the caller's context.
        val app = context.applicationContext
        val now = SystemClock.elapsedRealtime()
        // The throttle is tested before the flag, so a throttled call never touches running; force
        // bypasses only the throttle, not the one-at-a-time guard.
        if (!force && lastCheckAt != 0L && now - lastCheckAt < MIN_INTERVAL_MS) return
        // A call that arrives while a check is in progress is dropped, not queued.
        if (!running.compareAndSet(false, true)) return
        // Stamped only after winning the flag, so dropped calls don't push the window forward.
        lastCheckAt = now

        val store = DestinationStore(app)

        // Caminho Bluetooth: conferência própria, separada do caminho por rede.
        if (store.isBluetooth) {
            // checkBluetooth now owns the running flag and must release it on every path.
            checkBluetooth(app, store, reason, bluetoothConnect, quiet)
            return
        }

        // Sem destino salvo, nada a conferir: só publica o estado.
        val destination = store.saved()
        // The flag is released before publishing, because this branch never reaches the worker's
        // finally block.
        if (destination == null) {
            running.set(false)
            set(PrinterStatus.NoDestination)
            return
        }

        // Quiet: a UI preserva o último estado enquanto isto roda.
        val last = status
        if (!quiet) set(PrinterStatus.Checking)

        // Cada linha da conferência vai ao registro de tentativas, na thread principal.
        val log: (String) -> Unit = { line -> ui.post { AttemptLog(app).append(line) } }

        // Tudo bloqueante roda no worker; só o anúncio volta à thread principal.
        worker.execute {
            // The finally block clears running even when a probe or the locator throws.
            try {
                // Auto-reconectar DESLIGADO: confere só o alcance direto do destino
                // salvo, sem descoberta. Sem resposta → Unverified.
                val s = if (!destination.autoReconnect) {
                    // Any probe result other than Reachable, including a timeout after 2 s,
                    // becomes Unverified for the saved host.
                    when (
                        TcpRawClient(SystemDialer).probe(
                            Target(destination.host, destination.port),
                            TcpRawClient.Options(connectTimeoutMs = 2_000),
                        )
                    ) {
                        is TcpRawClient.ProbeResult.Reachable ->
                            PrinterStatus.Reachable(destination.host, System.currentTimeMillis(), null)
                        else -> PrinterStatus.Unverified(destination.host)
                    }
                } else when (val result = PrinterLocator.check(app, destination, log)) {
                    is PrinterLocator.Result.Ready ->
                        PrinterStatus.Reachable(
                            result.host, System.currentTimeMillis(),
                            store.confirmedDescription,
                        )
                    is PrinterLocator.Result.Adopted ->
                        PrinterStatus.Reachable(
                            result.candidate.host, System.currentTimeMillis(),
                            store.confirmedDescription,
                        )
                    is PrinterLocator.Result.Choose -> {
                        // Stored before set() posts NotFound, so a listener reacting to it can
                        // already take the choice; e.g. a reason of "nenhum encontrado" is shown
                        // as "Nenhum encontrado", and a null reason uses the fixed prompt.
                        pendingChoice = result
                        // Motivo da escolha com a inicial maiúscula.
                        PrinterStatus.NotFound(
                            result.reason?.replaceFirstChar { it.uppercase() }
                                ?: "Escolha o equipamento no aplicativo."
                        )
                    }
                    is PrinterLocator.Result.NotFound ->
                        PrinterStatus.NotFound(PrinterLocator.notFoundMessage(result.scan))
                    is PrinterLocator.Result.NoHotspot ->
                        PrinterStatus.NoHotspot(result.reason)
                    // Busca ocupada: republica o estado anterior a esta conferência.
                    is PrinterLocator.Result.Busy -> last
                }
                // The log line is posted to the main looper before set() posts the listeners, so
                // the attempt log is written first.
                log("IMPRESSORA | conferência ($reason): ${describe(s)}")
                set(s)
            } finally {
                // Released after set(), so the next check can only start once the result has been
                // stored.
                running.set(false)
            }
        }
    }

    /**
     * Conferência do caminho Bluetooth.
     *
     * `connect` é repassado ao [BluetoothPrinting]; sem ele, não se publica
     * "conferindo" nem se afirma estado quando a sonda não devolve nada.
     */
    private fun checkBluetooth(
        context: Context,
        store: DestinationStore,
        reason: String,
        connect: Boolean,
        quiet: Boolean = false,
    ) {
        // With no endpoint there is nothing to probe; the flag is released here because the worker
        // is never used.
        val endpoint = store.bluetoothEndpoint()
        if (endpoint == null) {
            running.set(false)
            set(PrinterStatus.NoDestination)
            return
        }
        // Cada linha da conferência vai ao registro de tentativas.
        val log = { line: String -> ui.post { AttemptLog(context).append(line) } }
        // Quiet: a UI preserva o último estado (sem "conferindo" que pisca).
        if (connect && !quiet) set(PrinterStatus.Checking)
        worker.execute {
            try {
                // A null result means the probe did not report a state; the branches below handle
                // it according to connect.
                val s = BluetoothPrinting.check(context, endpoint, connect)
                if (s != null) {
                    log("IMPRESSORA | conferência Bluetooth ($reason): ${describe(s)}")
                    set(s)
                } else if (connect) {
                    // Ocupada por um envio em curso: mantém o estado; um
                    // `Checking` pendente vira Reachable com o próprio endpoint.
                    log("IMPRESSORA | conferência Bluetooth ($reason): ocupada por um envio; estado mantido")
                    // Replaces only a Checking state, which this call published when connect is
                    // true and quiet is false, so the indicator is not left on "conferindo"; with
                    // connect false, a null result is neither logged nor published.
                    if (status is PrinterStatus.Checking) {
                        set(
                            PrinterStatus.Reachable(
                                endpoint.toString(), System.currentTimeMillis(),
                                endpoint.name
                            ),
                        )
                    }
                }
            } finally {
                running.set(false)
            }
        }
    }

    /**
     * Builds the log text; the when is exhaustive over the sealed class, so a new PrinterStatus
     * subtype will not compile until a branch is added here.
     */
    private fun describe(s: PrinterStatus): String = when (s) {
        is PrinterStatus.Reachable -> "responde em ${s.host}"
        is PrinterStatus.NotFound -> "não encontrada"
        is PrinterStatus.NoHotspot -> "hotspot não encontrado (${s.reason})"
        is PrinterStatus.Unverified -> "${s.host} não respondeu (destino digitado)"
        is PrinterStatus.NoDestination -> "sem destino"
        is PrinterStatus.BluetoothUnpaired -> "impressora não pareada"
        is PrinterStatus.BluetoothUnavailable -> "impressora não aceitou a conexão"
        is PrinterStatus.BluetoothPermission -> "sem permissão de dispositivos próximos"
        is PrinterStatus.BluetoothOff -> "Bluetooth desligado"
        PrinterStatus.Checking -> "conferindo"
    }
}
