/*
 * The three-step setup: the account (sign in and name the print point), the printer (the phone's
 * hotspot, a paired Bluetooth printer or a typed address) and the test label. Which step shows
 * comes from SetupStep through RefreshStepAction; each printer choice is checked, passed through
 * DestinationChange and stored by the split-out action and decision classes.
 */
package app.velox.printagent.proto

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import app.velox.printagent.proto.cloud.ActionOutcome
import app.velox.printagent.proto.cloud.CloudTarget
import app.velox.printagent.proto.cloud.PointConflictCard
import app.velox.printagent.proto.cloud.PointConflictInfo
import app.velox.printagent.proto.cloud.PointResolution
import app.velox.printagent.proto.discovery.Candidate

/**
 * Runs the three-step setup screen, where `step` and `printerMode` decide which title, body and
 * buttons `render` draws. `refreshStep` recomputes the step off the main thread by handing
 * `RefreshStepAction` to AgentRuntime's single worker. Sign-in calls the controller's enroll on
 * the worker and returns on the main thread, where name prompts and point-conflict dialogs can go
 * back through `continueEnroll`. Each printer choice (hotspot search, typed address or Bluetooth)
 * is located or probed off the main thread and then passed to `decide`. `decide` weighs the change
 * against pending jobs, stores it only when not blocked, and posts the decision to a handler
 * object. The flags `redoPrinter` and `forceLogin` are public, as are `step` and `printerMode`, so
 * the action and handler objects that receive this activity can reach them.
 */
class SetupActivity : AppCompatActivity() {
    /** O que o passo da impressora mostra. */
    enum class PrinterMode { CHOOSE, BLUETOOTH }

    /**
     * Bound to the main looper; every result computed on the worker comes back through `post`,
     * because views may only be touched on the main thread.
     */
    val ui = Handler(Looper.getMainLooper())
    lateinit var log: AttemptLog
    lateinit var store: DestinationStore
    /**
     * Starts at LOGIN, so the account step shows until `refreshStep` computes a later one. With no
     * cloud target it is never recomputed.
     */
    var step = SetupStep.LOGIN
    var printerMode = PrinterMode.CHOOSE
    /**
     * Set by the "redo-printer" launch extra or by the "Trocar de impressora" buttons, always just
     * before a step recomputation.
     */
    var redoPrinter = false
    /**
     * Set by the "relogin" launch extra or by a failure that needs a new login, and cleared when
     * enrollment succeeds.
     */
    var forceLogin = false

    private lateinit var stepCounter: TextView
    private lateinit var stepTitle: TextView
    private lateinit var stepBody: TextView
    private lateinit var stepResult: TextView
    private lateinit var btnPrimary: Button
    private lateinit var btnSecondary: Button
    private lateinit var btnTertiary: Button
    private lateinit var btnAlt: Button
    private lateinit var loginFields: View
    private lateinit var loginEmail: EditText
    private lateinit var loginPassword: EditText
    private lateinit var loginPointName: EditText
    private lateinit var loginTarget: TextView

    /** O que roda quando a permissão de Bluetooth pedida for concedida. */
    private var afterPermission: (() -> Any?)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup)
        title = "Configuração"
        log = AttemptLog(this)
        store = DestinationStore(this)
        stepCounter = findViewById(R.id.stepCounter)
        stepTitle = findViewById(R.id.stepTitle)
        stepBody = findViewById(R.id.stepBody)
        stepResult = findViewById(R.id.stepResult)
        btnPrimary = findViewById(R.id.btnPrimary)
        btnSecondary = findViewById(R.id.btnSecondary)
        btnTertiary = findViewById(R.id.btnTertiary)
        btnAlt = findViewById(R.id.btnAlt)
        loginFields = findViewById(R.id.loginFields)
        loginEmail = findViewById(R.id.loginEmail)
        loginPassword = findViewById(R.id.loginPassword)
        loginPointName = findViewById(R.id.loginPointName)
        loginTarget = findViewById(R.id.loginTarget)
        loginPointName.hint = PointShareTexts.LOGIN_NAME_HINT

        // Any other value of the "from" extra, or no extra at all, leaves both flags false.
        when (intent.getStringExtra("from")) {
            "relogin" -> forceLogin = true
            "redo-printer" -> redoPrinter = true
        }
        refreshStep()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finishToHome()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** Recalcula o passo a partir dos fatos (fora da main) e redesenha. */
    fun refreshStep() {
        // With no target there is nothing to compute against, so the current step is only redrawn;
        // the login step then shows "Ambiente não configurado".
        val target = AgentRuntime.target() ?: return render()
        // Queued on AgentRuntime's single worker thread, so it runs after any enroll, probe or
        // decision already waiting there.
        AgentRuntime.execute(RefreshStepAction(target, this))
    }

    fun render() {
        stepCounter.text = "Passo ${step.number} de 3"
        // The login fields belong only to the account step and are hidden on the printer and test
        // steps.
        loginFields.visibility = if (step == SetupStep.LOGIN) View.VISIBLE else View.GONE
        // Hidden on every redraw; only the login step on a build without a fixed target shows it
        // again.
        btnAlt.visibility = View.GONE
        when (step) {
            SetupStep.LOGIN -> {
                val target = AgentRuntime.target()
                stepTitle.text = "Entre na sua conta"
                stepBody.text = "Use o e-mail e a senha da sua conta ValidaChef."
                loginTarget.text = target?.let { Setup.environmentLine(it) } ?: "Ambiente não configurado"
                // The email is prefilled only into an empty field, and the posted check repeats
                // the test because the user may type while the worker reads the stored email.
                if (loginEmail.text.isEmpty()) target?.let { t ->
                    AgentRuntime.execute {
                        val email = AgentRuntime.controller(t).accountEmail()
                        ui.post { if (loginEmail.text.isEmpty()) loginEmail.setText(email.orEmpty()) }
                    }
                }
                buttons("Entrar" to ::onLogin, null, null)
                // A null here means the build has no fixed target, so the login step offers a way
                // to the Cloud screen to choose one.
                if (CloudTarget.forBuild(BuildConfig.TARGET) == null) {
                    btnAlt.visibility = View.VISIBLE
                    btnAlt.text = Setup.cloudEntryLabel(null)
                    btnAlt.setOnClickListener { startActivity(Intent(this, CloudActivity::class.java)) }
                }
            }
            SetupStep.PRINTER -> when (printerMode) {
                PrinterMode.CHOOSE -> {
                    stepTitle.text = "Escolha a impressora"
                    stepBody.text = "A impressora pode estar no Wi-Fi do celular (hotspot), no Bluetooth " +
                        "ou ter um endereço fixo."
                    // The Bluetooth choice switches mode and redraws before asking for permission,
                    // so the Bluetooth step is already showing behind the permission dialog.
                    buttons("Wi-Fi do celular" to ::onWifi,
                        "Bluetooth" to { printerMode = PrinterMode.BLUETOOTH; render(); withBluetooth(BluetoothSearchRef(this)) },
                        "Digitar o endereço" to ::onManual)
                }
                PrinterMode.BLUETOOTH -> {
                    stepTitle.text = "Impressora Bluetooth"
                    stepBody.text = "Escolha a impressora pareada com este celular, ou procure uma nova."
                    buttons("Impressoras pareadas" to { withBluetooth(BluetoothSearchRef(this)) },
                        "Procurar nova impressora" to { withBluetooth(BluetoothDiscoverRef(this), scan = true) },
                        "Voltar" to { printerMode = PrinterMode.CHOOSE; render() })
                }
            }
            // DONE shows the same test-label screen as TEST, so a finished setup can still print
            // another test or change printer.
            SetupStep.TEST, SetupStep.DONE -> {
                stepTitle.text = "Etiqueta de teste"
                stepBody.text = "Imprima uma etiqueta de teste e confirme que ela saiu inteira."
                buttons("Imprimir etiqueta de teste" to ::onTest,
                    "Trocar de impressora" to { redoPrinter = true; refreshStep() }, null)
            }
        }
    }

    /**
     * `zip` stops at the shorter list, so a button without a matching spec keeps its old state.
     * All callers pass three specs; a null spec hides its button. Example: ("Entrar", null, null)
     * shows only the primary button.
     */
    private fun buttons(vararg specs: Pair<String, () -> Unit>?) {
        for ((button, spec) in listOf(btnPrimary, btnSecondary, btnTertiary).zip(specs)) {
            button.visibility = if (spec == null) View.GONE else View.VISIBLE
            if (spec != null) {
                button.text = spec.first
                button.setOnClickListener { spec.second() }
            }
        }
    }

    /**
     * Covers all four buttons, `btnAlt` included; the text fields stay editable.
     */
    fun setBusy(on: Boolean) {
        for (b in listOf(btnPrimary, btnSecondary, btnTertiary, btnAlt)) b.isEnabled = !on
    }

    fun result(message: String, ok: Boolean) {
        stepResult.text = message
        stepResult.setTextColor(ContextCompat.getColor(this, if (ok) R.color.vc_state_ok else R.color.vc_state_error))
    }

    /**
     * CLEAR_TOP returns to an existing Home screen in the task and drops whatever sits above it;
     * `finish` then closes setup itself.
     */
    fun finishToHome() {
        startActivity(Intent(this, HomeActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        finish()
    }

    // --- passo 1: conta ---------------------------------------------------------------

    private fun onLogin() {
        // `result` returns Unit, so this both reports the problem and leaves the function.
        val target = AgentRuntime.target() ?: return result("Ambiente da nuvem não configurado.", false)
        val key = AgentRuntime.buildAnonKey(target)
        // `buildAnonKey` gives an empty string when the build's key fails the project check, or
        // when no key was typed for a Local target. Sign-in stops here before any request is made.
        if (key.isEmpty()) return result(SetupMessages.loginFailure("Chave pública do Supabase ausente."), false)
        val email = loginEmail.text.toString()
        val password = loginPassword.text.toString()
        val name = loginPointName.text.toString().trim()
        // The password has already been copied into `password`, so the field is cleared before the
        // request starts.
        loginPassword.setText("")
        setBusy(true)
        result("Entrando…", true)
        AgentRuntime.execute {
            // Enroll runs on the worker thread; its outcome, the typed name and the target are
            // posted back together.
            val outcome = AgentRuntime.controller(target).enroll(email, password, key, name)
            ui.post { onEnrollOutcome(outcome, name, target) }
        }
    }

    /**
     * Used after a name was chosen or a conflict resolved; a null resolution retries enrollment
     * with just the given name.
     */
    fun continueEnroll(name: String, resolution: PointResolution?, target: CloudTarget) {
        setBusy(true)
        AgentRuntime.execute(ContinueEnrollAction(target, name, resolution, this))
    }

    fun onEnrollOutcome(outcome: ActionOutcome, name: String, target: CloudTarget) {
        // Re-enabled first, so every branch below starts with working buttons.
        setBusy(false)
        when (outcome) {
            is ActionOutcome.Ok -> {
                // The server's point name wins over the typed one. Typed "Caixa" with the server
                // returning "Caixa 2" stores "Caixa 2"; a null from the server keeps "Caixa".
                AgentRuntime.pointName = outcome.pointName ?: name
                forceLogin = false
                log.append("VÍNCULO | conta conectada em ${target.label}")
                result(Setup.connectedMessage(name, outcome.pointName), true)
                val local = outcome.pointName ?: name
                // When the device name is taken, both saving a new name and skipping end in
                // `refreshStep`, so the step advances either way.
                if (outcome.sharedName?.deviceNameTaken == true) {
                    PointConflictDialogs.deviceNameTaken(this, AgentRuntime.deviceName(), local,
                        onSave = { chosen ->
                            setBusy(true)
                            AgentRuntime.execute(RenameDeviceTask(target, chosen, this) { refreshStep() })
                        },
                        onSkip = { refreshStep() })
                } else refreshStep()
            }
            is ActionOutcome.Failed -> when {
                // Sets `forceLogin` before recomputing, so the account step is shown again.
                outcome.needsLogin -> {
                    forceLogin = true
                    result(outcome.message, false)
                    refreshStep()
                }
                // Canceling the name choice asks the controller, on the worker, to drop the
                // pending enrollment.
                outcome.namesRequired != null -> PointConflictDialogs.chooseName(this, outcome.namesRequired,
                    onChoose = { continueEnroll(it, null, target) },
                    onCancel = { AgentRuntime.execute { AgentRuntime.controller(target).cancelPendingEnrollment() } })
                // A refused conflict shows the refusal dialog first, then the same name-in-use
                // dialog as an ordinary conflict.
                outcome.conflict != null -> if (outcome.conflict.refused) {
                    PointConflictDialogs.refused(this) { showNameInUse(outcome.conflict, target) }
                } else showNameInUse(outcome.conflict, target)
                else -> result(SetupMessages.loginFailure(outcome.message, target.label), false)
            }
        }
    }

    /**
     * Both confirmations get a `back` action built from the same conflict, so the operator can
     * return to this dialog.
     */
    fun showNameInUse(conflict: PointConflictInfo, target: CloudTarget) {
        PointConflictDialogs.showNameInUse(this, conflict, object : PointConflictDialogs.Actions {
            override fun choose(card: PointConflictCard) {
                val back = BackToConflictAction(this@SetupActivity, conflict, target)
                // Any card action other than "adopt" goes through the replace confirmation.
                if (card.action == "adopt") {
                    PointConflictDialogs.confirmAdopt(this@SetupActivity, card, back,
                        ContinueConflictAction(this@SetupActivity, conflict, PointResolution("adopt", card.pointId), target))
                } else {
                    PointConflictDialogs.confirmReplace(this@SetupActivity, card, conflict.requestedName, back,
                        ReplaceConflictAction(this@SetupActivity, conflict, card, target))
                }
            }

            override fun otherName(name: String) = continueEnroll(name, null, target)

            override fun cancelled() = AgentRuntime.execute { AgentRuntime.controller(target).cancelPendingEnrollment() }

            // The trailing `()` invokes the action at once, so sharing has no confirmation step.
            override fun share() = ContinueConflictAction(this@SetupActivity, conflict, PointResolution.SHARE, target)()
        })
    }

    // --- passo 2: impressora ----------------------------------------------------------

    /** Avalia a troca de destino, grava com [store] se permitida, e entrega a decisão na main. */
    private fun decide(
        next: PrinterEndpoint?,
        nextKind: ConnectionKind,
        storeIt: () -> Unit,
        handler: (DestinationChange.Decision) -> Unit,
    ) {
        // Read on the main thread. With a null target the controller is null, so no unresolved
        // jobs are counted and no confirmation is invalidated.
        val target = AgentRuntime.target()
        AgentRuntime.execute {
            val controller = target?.let { AgentRuntime.controller(it) }
            val current = store.binding()?.endpoint
            // Weighs the current endpoint against the next one, using unresolved job ids from the
            // controller and uncertain ones from the last published snapshot (empty when none).
            val decision = DestinationChange.evaluate(current, next, nextKind,
                controller?.unresolvedJobIds().orEmpty(), AgentRuntime.lastSnapshot?.uncertainJobIds.orEmpty())
            // A blocked decision stores nothing, yet still reaches the handler so it can tell the
            // operator.
            if (decision !is DestinationChange.Decision.Blocked) {
                storeIt()
                // The binding is read again after `storeIt`, so the comparison sees what was
                // actually stored.
                if (DestinationChange.invalidatesConfirmation(current, store.binding()?.endpoint)) {
                    controller?.invalidateConfirmation("impressora trocada na configuração")
                }
            }
            // The handler always runs on the main thread, whatever the decision.
            ui.post { handler(decision) }
        }
    }

    private fun onWifi() {
        setBusy(true)
        result("Procurando a impressora no Wi-Fi do celular…", true)
        // Read on the main thread before the search starts on the worker.
        val saved = store.saved()
        AgentRuntime.execute {
            val found = PrinterLocator.locate(this, saved, LogLineHandler(this))
            ui.post {
                setBusy(false)
                when (found) {
                    is PrinterLocator.Result.Choose -> CandidateDialogs.choose(this, found.candidates, found.scan,
                        "Qual é a sua impressora?", onCancel = { result("Escolha cancelada.", false) },
                        onConfirmed = { c -> chooseCandidate(c) })
                    is PrinterLocator.Result.NoHotspot -> result("Hotspot não encontrado: ${found.reason}.", false)
                    is PrinterLocator.Result.NotFound -> result(PrinterLocator.notFoundMessage(found.scan), false)
                    is PrinterLocator.Result.Busy -> result("Já há uma busca em andamento.", false)
                    // locate never adopts or reports Ready: every found printer goes to the operator.
                    else -> Unit
                }
            }
        }
    }

    /**
     * A chosen candidate becomes a TCP endpoint at its host and port, graded as a Wi-Fi
     * connection.
     */
    private fun chooseCandidate(c: Candidate) =
        decide(PrinterEndpoint.Tcp(Target(c.host, c.port)), ConnectionKind.WIFI,
            ConfirmCandidateAction(this, c), CandidateDecisionHandler(this, c))

    private fun onManual() {
        val input = EditText(this).apply {
            hint = "IP:porta (ex.: 192.168.43.20:9100)"
            isSingleLine = true
            // Prefilled as host:port only when a host is already stored.
            if (store.host.isNotEmpty()) setText("${store.host}:${store.port}")
        }
        AlertDialog.Builder(this)
            .setTitle("Endereço da impressora")
            .setView(input)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Conferir") { _, _ -> checkManual(input.text.toString().trim()) }
            .show()
    }

    private fun checkManual(typed: String) {
        val parsed = Target.parse(typed.substringBeforeLast(':'), if (':' in typed) typed.substringAfterLast(':') else Target.DEFAULT_PORT.toString())
        // Any result that is not Ok is read as Invalid, and its message is shown.
        if (parsed !is Target.Parsed.Ok) return result((parsed as Target.Parsed.Invalid).message, false)
        setBusy(true)
        result("Conferindo ${parsed.target}…", true)
        AgentRuntime.execute {
            // A 2-second connect probe; only a Reachable address goes on to the destination
            // decision.
            val probe = TcpRawClient(SystemDialer).probe(parsed.target, TcpRawClient.Options(connectTimeoutMs = 2_000))
            ui.post {
                setBusy(false)
                if (probe is TcpRawClient.ProbeResult.Reachable) {
                    decide(PrinterEndpoint.Tcp(parsed.target), ConnectionKind.WIFI,
                        SaveManualTargetAction(this, parsed), ManualTargetDecisionHandler(this, parsed))
                } else {
                    result("A impressora não respondeu em ${parsed.target}. Confira o endereço.", false)
                }
            }
        }
    }

    /** Roda [action] com as permissões de Bluetooth; pede antes as que faltam. */
    private fun withBluetooth(action: () -> Any?, scan: Boolean = false) {
        // Connect permissions are always needed; scan permissions are added only for discovering
        // new devices.
        val perms = BluetoothSupport.connectPermissions() + if (scan) BluetoothSupport.scanPermissions() else emptyArray()
        val missing = BluetoothSupport.missing(this, perms)
        if (missing.isEmpty()) {
            action()
            return
        }
        // Only one pending action is kept, so a second request before the answer replaces the
        // first.
        afterPermission = action
        ActivityCompat.requestPermissions(this, missing, REQ_BLUETOOTH)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other request codes are left to the superclass call above.
        if (requestCode != REQ_BLUETOOTH) return
        val action = afterPermission
        // Cleared before it is used, so a later permission result can never run a stale action.
        afterPermission = null
        // An empty result counts as refused.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            action?.invoke()
        } else {
            result("Sem a permissão de dispositivos próximos o app não usa o Bluetooth.", false)
        }
    }

    /** As impressoras já pareadas, a mais provável primeiro. */
    fun bluetoothSearch() {
        // Looks only at devices already paired with this phone, sorted before they are listed.
        val devices = BluetoothCandidates.sort(BluetoothSupport.bonded(this))
        if (devices.isEmpty()) return result("Nenhum aparelho pareado. Toque em \"Procurar nova impressora\".", false)
        pickBluetooth("Impressoras pareadas", devices)
    }

    /** Procura aparelhos próximos e pareia o escolhido. */
    fun bluetoothDiscover() {
        result("Procurando aparelhos Bluetooth…", true)
        setBusy(true)
        // `start` reports whether the scan began; when it did, its devices come back through
        // `ui.post`.
        val started = BluetoothScanner(this).start { devices ->
            ui.post {
                setBusy(false)
                if (devices.isEmpty()) result("Nenhuma impressora encontrada por perto.", false)
                else pickBluetooth("Aparelhos encontrados", BluetoothCandidates.sort(devices))
            }
        }
        if (!started) {
            setBusy(false)
            result("Não foi possível procurar: ligue o Bluetooth e tente de novo.", false)
        }
    }

    private fun pickBluetooth(title: String, devices: List<BtDeviceInfo>) {
        AlertDialog.Builder(this)
            .setTitle(title)
            .setItems(devices.map { BluetoothCandidates.label(it) }.toTypedArray()) { _, which ->
                val d = devices[which]
                // A device whose address and name give no endpoint is ignored without a message.
                val endpoint = PrinterEndpoint.Bluetooth.of(d.address, d.name) ?: return@setItems
                // An unpaired device is paired first; only a successful pairing goes on to
                // `chooseBluetooth`.
                if (d.bonded) chooseBluetooth(endpoint) else {
                    result("Pareando com ${endpoint.name}…", true)
                    BluetoothBonding(this).bond(d.address) { ok ->
                        ui.post { if (ok) chooseBluetooth(endpoint) else result("O pareamento não foi concluído.", false) }
                    }
                }
            }
            .setNegativeButton("Cancelar", null)
            .show()
    }

    private fun chooseBluetooth(endpoint: PrinterEndpoint.Bluetooth) {
        setBusy(true)
        result("Conectando a ${endpoint.name}…", true)
        AgentRuntime.execute {
            // The connection probe runs on the worker, through the shared Bluetooth client.
            val probe = BluetoothPrinting.client(this).probe(endpoint)
            ui.post {
                if (probe is TcpRawClient.ProbeResult.Reachable) {
                    decide(endpoint, ConnectionKind.BLUETOOTH, UseBluetoothAction(this, endpoint),
                        BluetoothDecisionHandler(this, endpoint, probe))
                } else {
                    setBusy(false)
                    // Any result other than Reachable is read as Unreachable, and its kind picks
                    // the message shown.
                    val kind = (probe as TcpRawClient.ProbeResult.Unreachable).kind
                    result(BluetoothMessages.notSent(kind), false)
                }
            }
        }
    }

    // --- passo 3: etiqueta de teste ---------------------------------------------------

    private fun onTest() {
        // Changing printer sets `redoPrinter` before recomputing, so the printer step is offered
        // again; finishing only recomputes the step.
        PrinterConfirmFlow.start(this, object : PrinterConfirmFlow.Callbacks {
            override fun result(message: String, ok: Boolean) = this@SetupActivity.result(message, ok)
            override fun busy(on: Boolean) = setBusy(on)
            override fun changePrinter() {
                redoPrinter = true
                refreshStep()
            }
            override fun done() = refreshStep()
        })
    }

    private companion object {
        /**
         * Matched in `onRequestPermissionsResult` to find the answer to the Bluetooth request.
         */
        const val REQ_BLUETOOTH = 41
    }
}
