/*
 * Home screen activity that shows whether the agent is linked, whether its service runs and
 * whether the printer is reachable, and routes operator taps to the matching flow. onStart
 * registers the session and printer listeners and a power receiver, then reloads facts, runs a
 * printer check and starts the periodic re-check; onStop undoes all of it. reloadFacts reads
 * controller facts on AgentRuntime's executor into volatile fields, sets factsLoaded, then posts
 * back to the main thread to either open Setup or render. render packs those fields and live
 * runtime state into HomeInputs, lets HomeStatus derive texts, tone and action, and paints them.
 * The derived HomeAction rides in the action button's tag, and onAction reads it back on tap.
 */
package app.velox.printagent.proto

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.velox.printagent.proto.cloud.Cancellable
import app.velox.printagent.proto.cloud.SessionSnapshot
import app.velox.printagent.proto.discovery.Candidate
import app.velox.printagent.proto.discovery.ScanResult
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// Home screen: service and printer status, the current action, and links to
// history and settings.
class HomeActivity : AppCompatActivity() {

    /**
     * Request codes that route the nearby-devices permission result and the Bluetooth-enable
     * result to their handlers below.
     */
    private companion object {
        const val REQ_NEARBY = 21
        const val REQ_ENABLE_BT = 22
    }

    /**
     * Main-thread handler used for posts from background work, the re-check loop's timers, the
     * feedback auto-hide and the delayed render after connecting.
     */
    val ui = Handler(Looper.getMainLooper())
    private lateinit var log: AttemptLog
    private lateinit var store: DestinationStore

    private lateinit var placeName: TextView
    private lateinit var btnAccount: TextView
    private lateinit var diagram: ConnectionDiagramView
    private lateinit var statusCard: LinearLayout
    private lateinit var headline: TextView
    private lateinit var detail: TextView
    private lateinit var btnAction: Button
    private lateinit var actionResult: TextView
    private lateinit var serviceLine: TextView

    private lateinit var printerLine: TextView
    private lateinit var lastSent: TextView
    private lateinit var pointCard: LinearLayout
    private lateinit var pointCardName: TextView
    private lateinit var btnHomeTestPrint: Button
    private lateinit var batteryBanner: LinearLayout

    @Volatile private var linked = false
    @Volatile private var accountEmail: String? = null
    @Volatile private var protocolConfirmed = false
    /**
     * Starts true and stays true when either binding is missing; only two present bindings that
     * differ make it false.
     */
    @Volatile private var destinationMatches = true
    @Volatile private var lastCompletedAt: Long? = null
    /**
     * Written after every other fact in reloadFacts, so the first render that reads it as true
     * also sees those values.
     */
    @Volatile private var factsLoaded = false
    /**
     * Priority seen at the previous paint; null before the first paint, so that paint never clears
     * feedback.
     */
    private var lastPriority: Priority? = null
    /**
     * True while PrinterConfirmFlow reports busy; render disables both the test print and action
     * buttons until busy(false) arrives.
     */
    private var busy = false
    /**
     * Formatter passed to HomeStatus.derive for hour:minute times; a fixed Locale.US keeps the
     * digit format independent of device language.
     */
    private val clock = SimpleDateFormat("HH:mm", Locale.US)

    /**
     * Kept as a single instance so feedback and clearFeedbackNow can cancel a pending hide with
     * removeCallbacks.
     */
    private val clearFeedback = Runnable {
        actionResult.visibility = View.GONE
    }

    // Periodic printer re-check while the screen is shown; skipped while the
    // printer is busy.
    private val printerRecheck = PrinterRecheckLoop(
        schedule = { delay, task ->
            val r = Runnable(task)
            ui.postDelayed(r, delay)
            Cancellable { ui.removeCallbacks(r) }
        },
        busy = { AgentRuntime.printerBusy() },
        check = {
            PrinterMonitor.check(this, "conferência de 30 s (tela inicial)", force = true, quiet = true)
            render()
        },
    )

    /**
     * Repaints on plug and unplug so the battery banner follows the charging state; registered in
     * onStart, unregistered in onStop.
     */
    private val powerReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = render()
    }

    /**
     * Binds views and wires click handlers only; no facts are loaded here, which happens in
     * onStart on every return to the screen.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        supportActionBar?.hide()
        log = AttemptLog(this)
        store = DestinationStore(this)

        placeName = findViewById(R.id.placeName)
        btnAccount = findViewById(R.id.btnAccount)
        btnAccount.setOnClickListener { AccountActions.showCard(this, accountEmail, linked) }
        diagram = findViewById(R.id.diagram)
        statusCard = findViewById(R.id.statusCard)
        headline = findViewById(R.id.headline)
        detail = findViewById(R.id.detail)
        btnAction = findViewById(R.id.btnAction)
        actionResult = findViewById(R.id.actionResult)
        serviceLine = findViewById(R.id.serviceLine)
        printerLine = findViewById(R.id.printerLine)
        lastSent = findViewById(R.id.lastSent)
        pointCard = findViewById(R.id.pointCard)
        pointCardName = findViewById(R.id.pointCardName)
        btnHomeTestPrint = findViewById(R.id.btnHomeTestPrint)
        btnHomeTestPrint.setOnClickListener { onTestPrint() }
        findViewById<TextView>(R.id.appVersion).text = "CozinhaLabel Print 0.6.0-rc16-prod"
        batteryBanner = findViewById(R.id.batteryBanner)
        findViewById<TextView>(R.id.batteryText).text =
            "Na bateria, as etiquetas podem atrasar com a tela apagada.\nLibere o app da economia de bateria."
        // runCatching keeps a device without this settings screen from crashing on the tap, since
        // startActivity throws when nothing handles the intent.
        findViewById<Button>(R.id.btnBatteryRelease).run {
            text = "Liberar"
            setOnClickListener {
                runCatching {
                    startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                }
            }
        }
        btnAction.setOnClickListener { onAction() }
        findViewById<Button>(R.id.btnHistory).setOnClickListener {
            startActivity(Intent(this, HistoryActivity::class.java))
        }
        findViewById<Button>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // Logs device uptime and the approximate boot time at app start.
        val upMin = android.os.SystemClock.elapsedRealtime() / 60000
        // Boot time is wall-clock now minus elapsedRealtime: at 14:30 with 5,400,000 ms of uptime,
        // upMin is 90 and bootAt reads 13:00; integer division truncates, so 119,999 ms logs as 1
        // min.
        val bootAt = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
            .format(Date(System.currentTimeMillis() - android.os.SystemClock.elapsedRealtime()))
        log.append("APP INICIADO | uptime do aparelho $upMin min (ligado em ~$bootAt) | ${NetworkSupport.brief(this)}")
    }

    override fun onStart() {
        super.onStart()
        // Listeners are attached before reloadFacts and the check below, so updates those calls
        // trigger reach this screen.
        AgentRuntime.addListener(listener)
        PrinterMonitor.addListener(printerListener)
        ContextCompat.registerReceiver(this, powerReceiver, IntentFilter().apply {
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }, ContextCompat.RECEIVER_NOT_EXPORTED)
        reloadFacts()
        PrinterMonitor.check(this, "app aberto")
        printerRecheck.start()
        // On the very first start this returns at once because facts are still loading; on later
        // starts it repaints with the previously loaded facts.
        render()
    }

    // Stops the re-check loop and the listeners while the screen is not visible.
    override fun onStop() {
        // The loop is stopped first so no scheduled check fires after the listeners are gone.
        printerRecheck.stop()
        AgentRuntime.removeListener(listener)
        PrinterMonitor.removeListener(printerListener)
        // runCatching absorbs the exception unregisterReceiver throws when the receiver is not
        // registered.
        runCatching { unregisterReceiver(powerReceiver) }
        super.onStop()
    }

    // Read live on every render from the current charging and battery-optimization state.
    private fun renderBatteryBanner() {
        // Each lookup becomes null instead of throwing if the service call fails; how unknown
        // values count is left to batteryBannerVisible, together with link state and SDK level.
        val charging = runCatching {
            getSystemService(BatteryManager::class.java).isCharging
        }.getOrNull()
        val ignoring = runCatching {
            getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)
        }.getOrNull()
        batteryBanner.visibility =
            if (PointConflictTexts.batteryBannerVisible(linked, Build.VERSION.SDK_INT, charging, ignoring))
                View.VISIBLE else View.GONE
    }

    // Asks once per install for POST_NOTIFICATIONS on Android 13+.
    // Returns true iff the permission prompt was actually launched.
    private fun askNotificationsOnce(): Boolean {
        // Below API 33 notifications need no runtime permission, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return false
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            == PackageManager.PERMISSION_GRANTED
        ) return false
        val ui = getSharedPreferences("cloud_ui", MODE_PRIVATE)
        if (ui.getBoolean("askedNotifications", false)) return false
        // The flag is stored before the prompt, so a denial or dismissal never leads to a second
        // prompt.
        ui.edit().putBoolean("askedNotifications", true).apply()
        requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 10)
        return true
    }

    // Asks once per install to exempt the app from battery optimization.
    private fun askBatteryExemptionOnce() {
        val pm = getSystemService(PowerManager::class.java)
        // An app that is already exempt returns before the flag is touched, so the one-time dialog
        // stays available if the exemption is later removed.
        if (pm.isIgnoringBatteryOptimizations(packageName)) return
        val ui = getSharedPreferences("cloud_ui", MODE_PRIVATE)
        if (ui.getBoolean("askedBatteryExemption", false)) return
        ui.edit().putBoolean("askedBatteryExemption", true).apply()
        AlertDialog.Builder(this)
            .setTitle("Etiquetas sem atraso na bateria")
            .setMessage("Fora da tomada, o Android segura o CozinhaLabel Print com a tela apagada e a etiqueta pode demorar. Na próxima tela, escolha “Todos os apps”, toque em CozinhaLabel Print e marque “Não otimizar” (ou “Sem restrições”). Na tomada, nada muda; na bateria, o consumo aumenta um pouco.")
            .setPositiveButton("Abrir configuração") {
                    _, _ ->
                // Opens the system list of battery-optimization settings.
                runCatching {
                    startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                }
            }
            .setNegativeButton("Agora não", null)
            .show()
    }

    private fun reloadFacts() {
        // Without a target nothing loads: factsLoaded stays false and render keeps returning
        // early.
        val target = AgentRuntime.target() ?: return
        AgentRuntime.execute {
            // The controller is queried on AgentRuntime's executor, and the UI is only touched
            // after ui.post.
            val ctrl = AgentRuntime.controller(target)
            val binding = ctrl.confirmedBinding()
            val mirror = AgentRuntime.binding()
            linked = ctrl.identity() != null
            accountEmail = ctrl.accountEmail()
            protocolConfirmed = binding != null
            // Example: binding A with mirror A gives true, A with B gives false, and a null on
            // either side gives true.
            destinationMatches = binding == null || mirror == null || binding == mirror
            lastCompletedAt = ctrl.lastCompletedAtMs()
            factsLoaded = true
            ui.post {
                // Unlinked with a usable anon key: go to Setup. With an empty key
                // Setup could not reach a server, so stay here.
                if (!linked && AgentRuntime.target()?.let { AgentRuntime.buildAnonKey(it).isNotEmpty() } == true) {
                    startActivity(Intent(this, SetupActivity::class.java))
                    finish()
                } else {
                    render()
                    // Notification prompt first; the battery dialog only when no
                    // prompt was launched.
                    if (linked && !askNotificationsOnce()) askBatteryExemptionOnce()
                }
            }
        }
    }

    /**
     * Every session snapshot triggers a full repaint; render reads AgentRuntime.lastSnapshot
     * itself, so the argument is ignored.
     */
    private val listener: (SessionSnapshot) -> Unit = { render() }

    /**
     * A printer status change reloads the facts rather than only repainting; that reload ends in a
     * render or in the jump to Setup.
     */
    private val printerListener: (PrinterStatus) -> Unit = { reloadFacts() }

    fun render() {
        // Nothing is painted until the facts have been loaded once.
        if (!factsLoaded) return
        val snapshot = AgentRuntime.lastSnapshot
        val target = AgentRuntime.target()
        // Arguments are positional, so their order must match HomeInputs' parameters; the first is
        // true only when a target exists and its anon key is non-empty.
        val inputs = HomeInputs(
            target != null && AgentRuntime.buildAnonKey(target).isNotEmpty(),
            linked,
            snapshot?.state,
            snapshot?.message,
            AgentRuntime.desiredActive,
            protocolConfirmed,
            destinationMatches,
            PrinterMonitor.status,
            snapshot?.uncertainJobIds?.size ?: 0,
            PrintAgentService.running,
            PrinterMonitor.pendingChoice != null,
            AgentRuntime.binding()?.endpoint?.kind,
            System.currentTimeMillis(),
        )
        // derive receives a formatter lambda so its texts can show timestamps as hour:minute with
        // this screen's formatter.
        val view = HomeStatus.derive(inputs) { clock.format(Date(it)) }
        diagram.setLinks(HomeStatus.links(inputs))

        // Drop stale feedback when the screen's priority changes.
        lastPriority?.let { prev -> if (prev != view.priority) clearFeedbackNow() }
        lastPriority = view.priority

        // The point card appears only for a named point while linked.
        placeName.text = "Impressão de etiquetas para sua cozinha"
        // A blank point name counts as absent, which hides the card and empties its text.
        val scopeName = AgentRuntime.pointName?.takeIf { linked && it.isNotBlank() }
        pointCard.visibility = if (scopeName != null) View.VISIBLE else View.GONE
        pointCardName.text = scopeName ?: ""
        // Test print only once linked.
        btnHomeTestPrint.visibility = if (linked) View.VISIBLE else View.GONE
        // Disabled while a confirm flow runs, so a second flow cannot be started from this button.
        btnHomeTestPrint.isEnabled = !busy
        // Every home state reports the signed-in account.
        val account = Account.view(accountEmail, linked)
        btnAccount.showAccount(account)
        btnAccount.contentDescription = if (account.emailKnown)
            "Sua conta: ${account.title}" else "Entrar ou trocar de conta"

        headline.text = view.headline
        detail.text = view.instruction
        (statusCard.background.mutate() as? GradientDrawable)?.setColor(
            ContextCompat.getColor(this, when (view.tone) {
                Tone.OK -> R.color.vc_state_ok
                Tone.INFO -> R.color.vc_state_info
                Tone.WARN -> R.color.vc_state_warn
                Tone.ERROR -> R.color.vc_state_error
            })
        )

        serviceLine.text = view.serviceLine
        // The connection line is appended on a second line only when present; otherwise the
        // printer line stands alone.
        printerLine.text = view.connectionLine?.let { "${view.printerLine}\n$it" } ?: view.printerLine
        // While the printer state is stale, tapping the line re-runs the check.
        if (view.printerStale) {
            printerLine.isClickable = true
            printerLine.setOnClickListener {
                PrinterMonitor.check(this, "toque na barra (não verificada)", force = true)
            }
        } else {
            // Clearing the listener and clickable flag together stops a stale tap handler from
            // surviving once the state is fresh.
            printerLine.setOnClickListener(null)
            printerLine.isClickable = false
        }
        // With no completed job on record the fallback text is shown; otherwise the time is
        // formatted as day/month and hour:minute with a quoted literal between them.
        lastSent.text =
            lastCompletedAt?.let {
                val d =
                    SimpleDateFormat("dd/MM 'às' HH:mm", Locale.US).format(Date(it))
                "Última etiqueta enviada à impressora: $d"
            } ?: "Nenhuma etiqueta recebida do CozinhaLabel ainda."

        renderBatteryBanner()

        // The tag stores the HomeAction from this paint, and onAction acts on it instead of
        // recomputing.
        btnAction.visibility = if (view.action == null) View.GONE else View.VISIBLE
        btnAction.text = view.action?.label ?: ""
        btnAction.tag = view.action
        btnAction.isEnabled = !busy
    }

    private fun feedback(message: String, ok: Boolean) {
        // Any pending hide is cancelled first, so each new message stays visible for the full 10
        // s.
        ui.removeCallbacks(clearFeedback)
        actionResult.visibility = View.VISIBLE
        actionResult.text = message
        actionResult.setTextColor(
            ContextCompat.getColor(
                this,
                if (ok) R.color.vc_state_ok else R.color.vc_state_error,
            )
        )
        ui.postDelayed(clearFeedback, 10_000)
    }

    private fun clearFeedbackNow() {
        // Used when the screen's priority changes, so a message about the previous state does not
        // linger.
        ui.removeCallbacks(clearFeedback)
        actionResult.visibility = View.GONE
    }

    // Test print from the Home button; changing the printer goes back to Setup.
    private fun onTestPrint() {
        // busy toggles the flag and repaints, result shows feedback, and done reloads facts so
        // link and binding changes appear.
        PrinterConfirmFlow.start(this, object : PrinterConfirmFlow.Callbacks {
            override fun busy(on: Boolean) { busy = on; render() }
            override fun result(message: String, ok: Boolean) = feedback(message, ok)
            override fun done() = reloadFacts()
            override fun changePrinter() = startActivity(
                Intent(this@HomeActivity, SetupActivity::class.java)
                    .putExtra("from", "redo-printer")
            )
        })
    }

    private fun onAction() {
        // The safe cast turns a missing or foreign tag into null, which falls through to the no-op
        // else branch.
        when (btnAction.tag as? HomeAction) {
            HomeAction.LOGIN ->
                startActivity(Intent(this, SetupActivity::class.java))
            HomeAction.RELOGIN ->
                startActivity(Intent(this, SetupActivity::class.java).putExtra("from", "relogin"))
            HomeAction.SETUP_PRINTER ->
                startActivity(Intent(this, SetupActivity::class.java).putExtra("from", "redo-printer"))
            HomeAction.CHOOSE_PRINTER -> {
                // takePendingChoice consumes the pending choice; null means it was already taken
                // or cleared since the button was painted.
                val pending = PrinterMonitor.takePendingChoice()
                if (pending != null) chooseCandidate(pending.candidates, pending.scan)
                else render()   // stale action from an old paint — recompute from reality
            }
            HomeAction.LOCATE_PRINTER -> {
                // Active check: the operator explicitly asked.
                feedback("Procurando a impressora…", true)
                PrinterMonitor.check(this, "botão do operador", force = true)
            }
            HomeAction.RECHECK_PRINTER ->
                PrinterMonitor.check(this, "botão do operador (não verificada)", force = true)
            HomeAction.CONFIRM_PRINTER -> {
                PrinterConfirmFlow.start(this, object : PrinterConfirmFlow.Callbacks {
                    override fun busy(on: Boolean) { busy = on; render() }
                    override fun result(message: String, ok: Boolean) = feedback(message, ok)
                    override fun done() = reloadFacts()
                    override fun changePrinter() = startActivity(
                        Intent(this@HomeActivity, SetupActivity::class.java)
                            .putExtra("from", "redo-printer")
                    )
                })
            }
            // A repaint is scheduled 1.5 s later, whether or not a session snapshot arrives in the
            // meantime.
            HomeAction.CONNECT, HomeAction.RETRY -> {
                log.append("SERVIÇO | iniciado pelo operador")
                AgentRuntime.start()
                feedback("Conectando ao CozinhaLabel…", true)
                ui.postDelayed(::render, 1_500)
            }
            HomeAction.ACK_UNCERTAIN -> {
                log.append("INCERTO | operador conferiu a impressora")
                // Only logs and hands off to AgentRuntime; the button disappears once a later
                // render no longer derives this action.
                AgentRuntime.acknowledgeUncertain()
            }
            HomeAction.ENABLE_BLUETOOTH ->
                // The result re-checks the printer in onActivityResult; if the enable
                // request cannot be shown, fall back to the Bluetooth settings screen.
                runCatching {
                    // The outcome arrives in onActivityResult under REQ_ENABLE_BT, which runs an
                    // active printer check.
                    startActivityForResult(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE),
                        REQ_ENABLE_BT)
                }.onFailure {
                    runCatching { startActivity(Intent(Settings.ACTION_BLUETOOTH_SETTINGS)) }
                }
            HomeAction.ALLOW_NEARBY -> {
                val ctx = this
                // missing lists only the connect permissions not yet granted, and that array is
                // what gets requested.
                val missing = BluetoothSupport.missing(ctx, BluetoothSupport.connectPermissions())
                if (missing.isEmpty()) {
                    // Someone else granted it while the button stood — just re-check.
                    PrinterMonitor.check(ctx, "permissão concedida", force = true)
                } else {
                    // Before the first request and after a permanent denial the rationale is false
                    // for every permission, so the stored askedNearby flag tells the two apart:
                    // first tap requests, a later tap with no rationale opens app settings.
                    val permanent = missing.none {
                        shouldShowRequestPermissionRationale(it)
                    } && getSharedPreferences("cloud_ui", MODE_PRIVATE)
                        .getBoolean("askedNearby", false)
                    if (permanent) {
                        // The OS no longer re-asks — settings is the only door left.
                        feedback("Libere \"Dispositivos próximos\" nas permissões do CozinhaLabel Print.", false)
                        runCatching {
                            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", packageName, null)))
                        }
                    } else {
                        // The flag is set before requesting, so the next tap can recognise a
                        // permanent denial.
                        getSharedPreferences("cloud_ui", MODE_PRIVATE).edit()
                            .putBoolean("askedNearby", true).apply()
                        requestPermissions(missing, REQ_NEARBY)
                    }
                }
            }
            else -> Unit
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Both grant and denial trigger an active check, and that check reports the resulting
        // state.
        if (requestCode == REQ_NEARBY) PrinterMonitor.check(this, "permissão de dispositivos próximos", force = true)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Runs whether or not the operator enabled Bluetooth; the check itself finds the actual
        // state.
        if (requestCode == REQ_ENABLE_BT)
            PrinterMonitor.check(this, "Bluetooth ativado", force = true)
    }

    // The operator picks the printer from the found candidates.
    private fun chooseCandidate(candidates: List<Candidate>, scan: ScanResult.Done) {
        // Cancelling only logs; the pending choice was already taken in onAction, so the action is
        // not offered again from it.
        CandidateDialogs.choose(
            activity = this,
            candidates = candidates,
            scan = scan,
            title = "Qual é a sua impressora?",
            onCancel = { log.append("DESTINO: escolha cancelada pelo operador") },
        ) { chosen ->
            store.storeConfirmed(chosen)
            log.append("DESTINO confirmado pelo operador: ${chosen.host}:${chosen.port} | ${chosen.identity.description}")
            // The status is set to Reachable immediately with the current time and the stored
            // description, so the screen does not wait for the next check.
            PrinterMonitor.set(PrinterStatus.Reachable(chosen.host, System.currentTimeMillis(),
                store.confirmedDescription))
            feedback("Impressora encontrada.", true)
            reloadFacts()
        }
    }
}
