/*
 * Drives the pilot screen that finds the print server on the hotspot network, tests a TCP
 * connection to it and sends a test label. Each click handler parses the fields, saves settings
 * and sets the busy flag on the main thread, then hands the blocking network work to a single
 * background worker. Results come back through a main-looper Handler, so the busy flag, the log
 * view and the status line are only touched on the main thread. Probes and sends pass a preflight
 * check before any byte, then the rediscovery gate afterwards; either can start recover(), which
 * uses the same busy flag. The uncertain-result flag controls manual resend, scheduled sends and
 * the timer callback itself.
 */
package app.velox.printagent.proto

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import app.velox.printagent.proto.cloud.CloudTarget
import app.velox.printagent.proto.discovery.Candidate
import app.velox.printagent.proto.discovery.Preflight
import app.velox.printagent.proto.discovery.RecoveryPolicy
import app.velox.printagent.proto.discovery.RediscoveryGate
import app.velox.printagent.proto.discovery.SavedDestination
import app.velox.printagent.proto.discovery.ScanResult
import java.util.concurrent.Executors

/**
 * Tela de piloto: localizar o Print Server na rede do hotspot, testar a conexão e imprimir
 * a etiqueta de teste. A rede roda no worker e cada resultado volta PARA A THREAD PRINCIPAL
 * via [Handler.post], incluindo o log.
 *
 * Dois caminhos automáticos de recuperação:
 *   - proativo: antes de testar/enviar, o host salvo é conferido contra a rede do hotspot;
 *     se saiu dessa rede, a recuperação roda ANTES de qualquer byte;
 *   - reativo: após um teste ou envio, o [RediscoveryGate] decide se o Print Server é
 *     procurado de novo na rede.
 *
 * Limitações declaradas: o envio agendado usa Handler no próprio app e pode atrasar com a
 * tela bloqueada (Doze); nada reimprime sozinho; o reenvio após resultado incerto exige
 * confirmação.
 */
class MainActivity : AppCompatActivity() {

    /**
     * Persistent attempt history; every append is followed by renderLog so the view shows it,
     * newest entry first.
     */
    private lateinit var log: AttemptLog
    /**
     * Holds host, port, protocol and route choice, plus the confirmed or Bluetooth destination
     * that renderDestInfo reports.
     */
    private lateinit var store: DestinationStore
    /**
     * Single-thread executor, so locate, recover, probe and send tasks run one at a time in
     * submission order; the daemon thread does not keep the process alive, and onDestroy
     * interrupts it with shutdownNow.
     */
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "proto-worker").apply { isDaemon = true }
    }
    /**
     * Main-looper handler: the only path from worker code to views, the log and the busy flag, and
     * also the timer for the 60-second scheduled send.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Decides after each probe or send whether a new search for the print server should start.
     */
    private val gate = RediscoveryGate()

    /**
     * Written only through setBusy on the main thread; while true, the click handlers and doSend
     * return at once, so this screen has at most one network operation in flight.
     */
    private var busy = false
    private var lastWasUncertain = false // último envio incerto: reenvio só com confirmação
    /**
     * The pending 60-second send, kept so a new schedule or onDestroy can cancel it; the runnable
     * clears it when it fires.
     */
    private var scheduled: Runnable? = null

    private lateinit var hostInput: EditText
    private lateinit var portInput: EditText
    private lateinit var destInfo: TextView
    private lateinit var protocolZpl: RadioButton
    private lateinit var protocolTspl: RadioButton
    private lateinit var routeSystem: RadioButton
    private lateinit var routeWifi: RadioButton
    private lateinit var statusText: TextView
    private lateinit var logText: TextView
    private lateinit var btnLocate: Button
    private lateinit var btnProbe: Button
    private lateinit var btnPrint: Button
    private lateinit var btnSchedule: Button

    /**
     * The up arrow simply finishes the activity.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        log = AttemptLog(this)
        store = DestinationStore(this)

        hostInput = findViewById(R.id.hostInput)
        portInput = findViewById(R.id.portInput)
        destInfo = findViewById(R.id.destInfo)
        protocolZpl = findViewById(R.id.protocolZpl)
        protocolTspl = findViewById(R.id.protocolTspl)
        routeSystem = findViewById(R.id.routeSystem)
        routeWifi = findViewById(R.id.routeWifi)
        statusText = findViewById(R.id.statusText)
        logText = findViewById(R.id.logText)
        btnLocate = findViewById(R.id.btnLocate)
        btnProbe = findViewById(R.id.btnProbe)
        btnPrint = findViewById(R.id.btnPrint)
        btnSchedule = findViewById(R.id.btnSchedule)

        // The fields are filled before the text watchers are attached, so these setText calls do
        // not trigger renderDestInfo; it is called once explicitly at the end of onCreate.
        hostInput.setText(store.host)
        portInput.setText(store.port)
        // ZPL and the system route are checked whenever the stored values are not TSPL or forced
        // Wi-Fi.
        if (store.protocol == PrintProtocol.TSPL) protocolTspl.isChecked = true else protocolZpl.isChecked = true
        if (store.forceWifi) routeWifi.isChecked = true else routeSystem.isChecked = true

        findViewById<Button>(R.id.btnCloud).text =
            Setup.cloudEntryLabel(CloudTarget.forBuild(BuildConfig.TARGET))
        findViewById<Button>(R.id.btnCloud).setOnClickListener {
            // Salvar os campos digitados antes de sair.
            saveSettings()
            startActivity(Intent(this, CloudActivity::class.java))
        }

        btnLocate.setOnClickListener { onLocate() }
        btnProbe.setOnClickListener { onProbe() }
        btnPrint.setOnClickListener { onPrint() }
        btnSchedule.setOnClickListener { onSchedule() }
        findViewById<Button>(R.id.btnInfo).setOnClickListener { onInfo() }
        findViewById<Button>(R.id.btnClear).setOnClickListener {
            // Empties the stored history and re-renders; this button stays usable while busy
            // because setBusy does not touch it.
            log.clear()
            renderLog()
        }

        // Any edit to host or port re-evaluates the destination description, because
        // savedDestination is computed from the typed host and port.
        hostInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = renderDestInfo()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        portInput.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) = renderDestInfo()
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        renderLog()
        renderDestInfo()
    }

    override fun onDestroy() {
        // A pending scheduled send must not fire after the activity is gone, so its callback is
        // removed before the worker is stopped; shutdownNow interrupts a running network task.
        scheduled?.let { ui.removeCallbacks(it) }
        worker.shutdownNow()
        super.onDestroy()
    }

    // --- configuração --------------------------------------------------------------------

    private fun protocol(): PrintProtocol =
        if (protocolTspl.isChecked) PrintProtocol.TSPL else PrintProtocol.ZPL

    /**
     * Persists what is typed now; it is called before every locate, probe and send so the store
     * and savedDestination reflect the fields being used.
     */
    private fun saveSettings() {
        store.saveManual(hostInput.text.toString(), portInput.text.toString(), protocol(), routeWifi.isChecked)
    }

    /**
     * Built from the current field text, so its value can change as the operator types.
     */
    private fun savedDestination(): SavedDestination? =
        store.saved(hostInput.text.toString(), portInput.text.toString())

    /**
     * Stores the candidate as confirmed and copies its host and port into the fields; the setText
     * calls fire the watchers, and the final renderDestInfo refreshes once both fields are set.
     */
    private fun storeConfirmed(c: Candidate) {
        store.storeConfirmed(c)
        hostInput.setText(c.host)
        portInput.setText(c.port.toString())
        renderDestInfo()
    }

    /**
     * Three states: no saved destination, one confirmed by a search with automatic reconnection,
     * or one typed by hand. When the store reports Bluetooth, a warning naming the Bluetooth
     * endpoint is placed in front of the Wi-Fi text.
     */
    private fun renderDestInfo() {
        val d = savedDestination()
        val base = when {
            d == null ->
                "Sem destino. Toque em \"Localizar Print Server\" (hotspot) ou digite o IP."
            d.autoReconnect ->
                "Confirmado pela busca: ${store.confirmedDescription ?: "Print Server"}. " +
                    "Se o IP mudar, o app procura de novo na rede do hotspot."
            else ->
                "Destino digitado à mão: sem reconexão automática."
        }
        // Com um destino Bluetooth em uso, o endpoint digitado acima (IP/porta) não é o
        // destino usado; essa situação é exibida junto com o texto do destino Wi-Fi.
        destInfo.text = if (store.isBluetooth) {
            // Falls back to the plain word when the store has no endpoint string.
            val stored = store.bluetoothEndpoint() ?: "Bluetooth"
            "ATENÇÃO: o destino em uso é $stored. Esta tela só configura e testa o destino " +
                "Wi-Fi; para voltar ao Wi-Fi, use Configurações → Trocar ou reconfigurar a impressora.\n$base"
        } else {
            base
        }
    }

    /**
     * Callable from any thread: the append and re-render are posted to the main thread, which is
     * why this method is passed as the logging callback to PrinterLocator.
     */
    fun appendLog(line: String) {
        ui.post {
            log.append(line)
            renderLog()
        }
    }

    // --- caminhos automáticos ------------------------------------------------------------

    private fun onLocate() {
        // Ignored while another operation runs; the saved destination is read on the main thread
        // before the worker starts, so the worker never reads the fields.
        if (busy) return
        saveSettings()
        val saved = savedDestination()
        setBusy(true, "Procurando o Print Server na rede do hotspot (até ~10 s)…")
        worker.execute {
            // Blocking search on the worker; progress lines arrive through appendLog.
            val result = PrinterLocator.locate(this, saved, ::appendLog)
            ui.post {
                setBusy(false, null)
                // Only Choose, NoHotspot, NotFound and Busy produce a status here; any other
                // result just clears the busy state.
                when (result) {
                    is PrinterLocator.Result.Choose -> {
                        showStatus(
                            "Encontrado(s) ${result.candidates.size} equipamento(s). Escolha o seu.",
                            COLOR_INFO,
                        )
                        choose(result.candidates, result.scan, "Escolha o Print Server")
                    }
                    is PrinterLocator.Result.NoHotspot ->
                        showStatus(
                            "Hotspot não encontrado: ${result.reason}.\n" +
                                "Ligue o Roteador Wi-Fi do celular e tente de novo, ou digite o IP.",
                            COLOR_ERROR,
                        )
                    is PrinterLocator.Result.NotFound ->
                        showStatus(PrinterLocator.notFoundMessage(result.scan), COLOR_ERROR)
                    is PrinterLocator.Result.Busy ->
                        showStatus("Já há uma busca em andamento.", COLOR_INFO)
                    else -> Unit
                }
            }
        }
    }

    /**
     * Hands the candidates to CandidateDialogs; cancelling only logs. Choosing saves the
     * destination and logs whether automatic reconnection is on, which follows the candidate's
     * identified flag, then offers printing as a separate confirmation.
     */
    private fun choose(candidates: List<Candidate>, scan: ScanResult.Done, title: String) {
        CandidateDialogs.choose(
            activity = this,
            candidates = candidates,
            scan = scan,
            title = title,
            onCancel = { appendLog("DESTINO: escolha cancelada pelo operador") },
            onConfirmed = { c ->
                storeConfirmed(c)
                appendLog(
                    "DESTINO confirmado pelo operador: ${c.host}:${c.port} | ${c.identity.description} | " +
                        if (c.identity.identified) "reconexão automática LIGADA" else "sem reconexão automática",
                )
                showStatus("Destino salvo: ${c.host}:${c.port}. Nada foi impresso.", COLOR_OK)
                // Imprimir a etiqueta de teste é um SEGUNDO toque explícito: guardar o
                // destino não é autorização para imprimir.
                AlertDialog.Builder(this)
                    .setTitle("Destino salvo")
                    .setMessage("Imprimir a etiqueta de teste agora para conferir na impressora?")
                    .setNegativeButton("Depois", null)
                    .setPositiveButton("Imprimir etiqueta de teste") { _, _ -> onPrint() }
                    .show()
            },
        )
    }

    /**
     * Marks the screen busy and runs the locator's recovery on the worker; the trigger tag and
     * reason go to the locator, and the reason is reused as the prefix of the final status.
     */
    private fun recover(saved: SavedDestination, trigger: String, why: String) {
        setBusy(true, "$why. Procurando o Print Server na rede do hotspot…")
        worker.execute {
            val result = PrinterLocator.recover(this, saved, trigger, why, ::appendLog)
            ui.post { showRecovery(result, why) }
        }
    }

    /**
     * Main-thread outcome of recovery: Ready keeps the address, Adopted switches the fields to the
     * new host and port, Choose asks the operator, and the failure cases explain why nothing was
     * printed.
     */
    private fun showRecovery(result: PrinterLocator.Result, why: String) {
        setBusy(false, null)
        when (result) {
            is PrinterLocator.Result.Ready ->
                showStatus(
                    "Print Server encontrado no mesmo endereço (${result.host}). Nada foi impresso.",
                    COLOR_OK,
                )
            is PrinterLocator.Result.Adopted -> {
                // Only the fields are updated here; the renderDestInfo call at the end then
                // reflects the new host and port.
                hostInput.setText(result.candidate.host)
                portInput.setText(result.candidate.port.toString())
                showStatus(
                    "O endereço do Print Server mudou: ${result.fromHost} → ${result.candidate.host}. " +
                        "Destino atualizado.\nNada foi impresso: toque em Imprimir quando quiser.",
                    COLOR_OK,
                )
            }
            is PrinterLocator.Result.Choose -> {
                // A missing reason becomes an empty string, and a present one has its first letter
                // upper-cased. For example, "no match" is shown as "No match" after the why text.
                val reason = (result.reason ?: "")
                    .replaceFirstChar { it.uppercase() }
                showStatus("$why. $reason.", COLOR_INFO)
                choose(result.candidates, result.scan, "O Print Server mudou de endereço?")
            }
            is PrinterLocator.Result.NotFound ->
                showStatus("$why.\n${PrinterLocator.notFoundMessage(result.scan)}", COLOR_ERROR)
            is PrinterLocator.Result.NoHotspot ->
                showStatus(
                    "$why, e o hotspot não foi encontrado (${result.reason}).\n" +
                        "Ligue o Roteador Wi-Fi do celular. Nada foi impresso.",
                    COLOR_ERROR,
                )
            is PrinterLocator.Result.Busy ->
                showStatus("$why. Busca não executada (outra busca em andamento).", COLOR_ERROR)
            else -> Unit
        }
        // Runs for every result so the destination text matches whatever the store now holds.
        renderDestInfo()
    }

    /**
     * On an invalid host or port the parse message is shown and null returned; callers then stop
     * before saving or setting busy.
     */
    private fun parseTarget(): Target? {
        return when (val parsed = Target.parse(hostInput.text.toString(), portInput.text.toString())) {
            is Target.Parsed.Ok -> parsed.target
            is Target.Parsed.Invalid -> {
                showStatus(parsed.message, COLOR_ERROR)
                null
            }
        }
    }

    /** Rota do sistema ou Wi-Fi forçado; a recusa da rota Wi-Fi é exibida e registrada. */
    private fun resolveRoute(target: Target): Pair<Dialer, String>? {
        // Without the Wi-Fi option the system dialer is used, labelled "sistema" in log lines.
        if (!routeWifi.isChecked) return SystemDialer to "sistema"
        // Runs on the worker thread; on refusal the message is posted to the main thread and null
        // is returned, leaving the caller to clear busy.
        return when (val route = NetworkSupport.wifiRoute(this, target.host)) {
            is NetworkSupport.WifiRoute.Bound -> route.dialer to route.label
            is NetworkSupport.WifiRoute.Refused -> {
                ui.post {
                    showStatus(route.message, COLOR_ERROR)
                    log.append("ROTA wifi recusada para $target: ${route.message} | ${NetworkSupport.brief(this)}")
                    renderLog()
                }
                null
            }
        }
    }

    /**
     * DECISÃO PROATIVA, antes de escolher a rota: um host salvo com reconexão automática
     * que não pertence mais à rede do hotspot é recuperado ANTES de qualquer byte.
     * Retorna true quando o envio deve ser abortado.
     * Fora de reconexão automática (IP digitado à mão), nenhuma checagem se aplica.
     */
    private fun blockedByPreflight(saved: SavedDestination?, action: String): Boolean {
        // Hand-typed destinations and a missing one pass straight through without any network
        // check.
        if (saved == null || !saved.autoReconnect) return false
        // Checks the saved host against the hotspot as found right now, on the worker thread.
        val pre = RecoveryPolicy.preflight(saved, NetworkSupport.hotspot(this))
        if (pre is Preflight.Ok) return false
        // Everything that touches views or the log is posted; the true result tells the worker
        // task to stop before any route is chosen or byte sent.
        ui.post {
            when (pre) {
                is Preflight.OutsideHotspot -> {
                    log.append(
                        "$action BLOQUEADO | ${saved.host} fora da rede do hotspot " +
                            "${pre.subnet.label}; nada foi enviado",
                    )
                    renderLog()
                    // Busy is cleared and then set again by recover at once, which shows its own
                    // status built from the reason.
                    setBusy(false, null)
                    recover(
                        saved,
                        "FORA-DA-REDE",
                        "O IP salvo (${saved.host}) não pertence mais à rede do hotspot " +
                            "(${pre.subnet.label}). Nada foi enviado",
                    )
                }
                is Preflight.NoHotspot -> {
                    log.append("$action BLOQUEADO | hotspot não encontrado (${pre.reason}); nada foi enviado")
                    renderLog()
                    setBusy(false, null)
                    showStatus(
                        "Hotspot não encontrado (${pre.reason}). Nada foi enviado.\n" +
                            "Ligue o Roteador Wi-Fi do celular, ou digite o IP para usar outra rede.",
                        COLOR_ERROR,
                    )
                }
                else -> Unit
            }
        }
        return true
    }

    // --- testar / imprimir / agendar -----------------------------------------------------

    private fun onProbe() {
        if (busy) return
        // Parse comes first so an invalid target changes nothing; then settings are saved and
        // saved is captured before busy, so the preflight and the gate see the same destination
        // the probe uses.
        val target = parseTarget() ?: return
        saveSettings()
        val saved = savedDestination()
        setBusy(true, "Testando conexão com $target…")
        worker.execute {
            // When blocked, blockedByPreflight has already posted the status together with the
            // busy reset or the recovery.
            if (blockedByPreflight(saved, "TESTE-CONEXÃO")) return@execute
            val (dialer, routeLabel) = resolveRoute(target) ?: run {
                ui.post { setBusy(false, null) } // a recusa já foi exibida
                return@execute
            }
            val result = TcpRawClient(dialer).probe(target) // bloqueante: aqui nunca na main
            ui.post {
                when (result) {
                    is TcpRawClient.ProbeResult.Reachable -> {
                        showStatus(
                            "CONECTOU em ${result.connectMs} ms (${result.address}). " +
                                "Nenhum byte foi enviado.",
                            COLOR_OK,
                        )
                        log.append("TESTE-CONEXÃO $target via $routeLabel | OK ${result.connectMs} ms | ${NetworkSupport.brief(this)}")
                    }
                    is TcpRawClient.ProbeResult.Unreachable -> {
                        showStatus("FALHOU: ${result.message}", COLOR_ERROR)
                        log.append("TESTE-CONEXÃO $target via $routeLabel | FALHA ${result.kind} | ${result.message}")
                    }
                }
                renderLog()
                setBusy(false, null)
                // DECISÃO REATIVA: o portão decide se este teste pede uma nova busca.
                if (gate.afterProbe(saved, result)) {
                    recover(saved!!, "APÓS-FALHA", "O Print Server não respondeu em ${target.host}")
                }
            }
        }
    }

    /** Toque sempre explícito. */
    private fun onPrint() {
        if (busy) return
        val target = parseTarget() ?: return
        // The flag is set only by an Uncertain send result; while it is set, sending needs the
        // dialog's explicit confirmation and is logged with the MANUAL-REENVIO origin.
        if (lastWasUncertain) {
            // Depois de um resultado incerto, só reenvio EXPLÍCITO, confirmado no diálogo.
            AlertDialog.Builder(this)
                .setTitle("Resultado anterior incerto")
                .setMessage(
                    "O último envio terminou sem confirmação (pode ter impresso parte da etiqueta). " +
                        "Reenviar pode gerar uma etiqueta duplicada. Reenviar mesmo assim?",
                )
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Reenviar") { _, _ -> doSend(target, origin = "MANUAL-REENVIO") }
                .show()
        } else {
            doSend(target, origin = "MANUAL")
        }
    }

    /**
     * Shared by manual, resend and scheduled sends. The busy check matters for the scheduled path,
     * which calls in directly: if another operation is running when the timer fires, nothing is
     * sent beyond the fired log line.
     */
    private fun doSend(target: Target, origin: String) {
        if (busy) return
        saveSettings()
        val saved = savedDestination()
        val proto = protocol()
        // The payload is built on the main thread from the selected protocol, and its size appears
        // in the busy message.
        val payload = TestLabels.payload(proto)
        setBusy(true, "Enviando ${payload.size} bytes $proto para $target…")
        worker.execute {
            // DECISÃO PROATIVA pela REDE: fora da rede do hotspot, o host salvo pode ser
            // de outro equipamento — a recuperação roda ANTES de qualquer byte e a etiqueta
            // NÃO é enviada aqui.
            if (blockedByPreflight(saved, "ENVIO[$origin]")) return@execute
            val (dialer, routeLabel) = resolveRoute(target) ?: run {
                ui.post { setBusy(false, null) }
                return@execute
            }
            // Blocking send on the worker; the result says whether no byte left, every byte
            // reached the socket, or only a known minimum did.
            val result = TcpRawClient(dialer).send(target, payload)
            ui.post {
                val head = "ENVIO[$origin] $proto → $target via $routeLabel"
                when (result) {
                    is TcpRawClient.SendResult.Delivered -> {
                        // Delivered and NotSent both clear the uncertainty flag; only Uncertain
                        // sets it, and that flag then gates onPrint, onSchedule and the scheduled
                        // runnable.
                        lastWasUncertain = false
                        showStatus(
                            "ENTREGUE ao socket: ${result.bytes} bytes em ${result.totalMs} ms.\n" +
                                "Isto NÃO prova impressão — confira a etiqueta na impressora.",
                            COLOR_OK,
                        )
                        log.append(
                            "$head | ENTREGUE ${result.bytes} B em ${result.totalMs} ms " +
                                "(conexão ${result.connectMs} ms) | ${NetworkSupport.brief(this)}",
                        )
                    }
                    is TcpRawClient.SendResult.NotSent -> {
                        lastWasUncertain = false
                        showStatus(
                            "NÃO ENVIADO: ${result.message}\nNenhum byte saiu; é seguro tentar de novo.",
                            COLOR_ERROR,
                        )
                        log.append("$head | NÃO ENVIADO ${result.kind} | ${result.message} | ${NetworkSupport.brief(this)}")
                    }
                    is TcpRawClient.SendResult.Uncertain -> {
                        lastWasUncertain = true
                        showStatus(
                            "RESULTADO INCERTO: ${result.message}\n" +
                                "Ao menos ${result.bytesHandedOver} de ${result.totalBytes} bytes foram " +
                                "entregues ao socket. Verifique a impressora ANTES de reenviar — pode " +
                                "ter saído parte da etiqueta.",
                            COLOR_WARN,
                        )
                        log.append(
                            "$head | INCERTO ${result.kind} ≥${result.bytesHandedOver}/${result.totalBytes} B | " +
                                "${result.message} | ${NetworkSupport.brief(this)}",
                        )
                    }
                }
                renderLog()
                setBusy(false, null)
                // DECISÃO REATIVA: o portão decide se este envio pede uma nova busca.
                if (gate.afterSend(saved, result)) {
                    recover(saved!!, "APÓS-FALHA", "O Print Server não respondeu em ${target.host}")
                }
            }
        }
    }

    /**
     * Refuses up front after an uncertain result, and replaces any pending schedule so only one
     * timer is ever outstanding.
     */
    private fun onSchedule() {
        if (busy) return
        val target = parseTarget() ?: return
        if (lastWasUncertain) {
            showStatus(
                "Envio agendado recusado: o último resultado foi incerto e não há reenvio automático.",
                COLOR_WARN,
            )
            return
        }
        scheduled?.let { ui.removeCallbacks(it) }

        // elapsedRealtime keeps counting during deep sleep, so the difference taken at fire time
        // shows how late the handler ran. For example, a callback run 95,400 ms after the request
        // logs 95 s, because integer division drops the remainder.
        val requestedAt = SystemClock.elapsedRealtime()
        val r = Runnable {
            // Cleared first so onDestroy or a new schedule does not try to remove a callback that
            // already ran.
            scheduled = null
            val realMs = SystemClock.elapsedRealtime() - requestedAt // p/ evidenciar o desvio real
            val realSec = realMs / 1000
            log.append("AGENDADO disparou: pedido +60 s, decorrido real $realSec s (Handler no app; pode atrasar com tela bloqueada/Doze)")
            // Checked again at fire time, since a manual send during the 60 seconds may have left
            // an uncertain result.
            if (lastWasUncertain) {
                log.append("AGENDADO cancelado: resultado anterior incerto, sem reenvio automático")
                renderLog()
            } else {
                // The target, like the protocol, the settings and the saved destination that doSend
                // reads, comes from the fields as they are when the timer fires.
                doSend(parseTarget() ?: return@Runnable, origin = "AGENDADO")
            }
        }
        scheduled = r
        ui.postDelayed(r, 60_000L)
        log.append("AGENDADO envio de teste para $target em 60 s (bloqueie a tela e observe)")
        renderLog()
        showStatus("Envio agendado para daqui a 60 s. Bloqueie a tela e volte depois para ler o histórico.", COLOR_INFO)
    }

    private fun onInfo() {
        // Newlines are replaced so the description stays one log entry, while the status line
        // shows it with line breaks.
        val info = NetworkSupport.describe(this)
        log.append("INFO-REDE | ${info.replace("\n", " ¶ ")}")
        renderLog()
        showStatus(info, COLOR_INFO)
    }

    // --- UI ------------------------------------------------------------------------------

    private fun setBusy(value: Boolean, message: String?) {
        // Only the four action buttons follow the busy state; Cloud, Info and Clear stay enabled.
        // A null message leaves the current status in place, so result handlers can clear busy
        // without overwriting the status they just showed.
        busy = value
        btnLocate.isEnabled = !value
        btnProbe.isEnabled = !value
        btnPrint.isEnabled = !value
        btnSchedule.isEnabled = !value
        if (message != null) showStatus(message, COLOR_NEUTRAL)
    }

    private fun showStatus(message: String, color: Int) {
        statusText.text = message
        statusText.setTextColor(color)
    }

    private fun renderLog() {
        // Newest entry first, since the lines are reversed before joining.
        logText.text = log.lines().asReversed().joinToString("\n")
    }

    /**
     * Status colours parsed once and passed to showStatus according to the kind of outcome.
     */
    private companion object {
        private val COLOR_OK = Color.parseColor("#1B5E20")
        private val COLOR_ERROR = Color.parseColor("#B71C1C")
        private val COLOR_WARN = Color.parseColor("#E65100")
        private val COLOR_INFO = Color.parseColor("#0D47A1")
        private val COLOR_NEUTRAL = Color.parseColor("#37474F")
    }
}
