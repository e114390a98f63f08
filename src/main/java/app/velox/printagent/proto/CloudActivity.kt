/*
 * Drives the cloud connection screen. It picks a target, either the build's fixed one or the
 * operator's staging or local choice. It then hands enrollment, printer confirmation, polling and
 * forget actions to AgentRuntime's controller and session for that target. Slow work goes through
 * the private run helper onto AgentRuntime.execute, and results return to the main thread through
 * the ui handler; there, refresh re-reads identity, confirmed binding and account email, and
 * applyVisibility decides which forms show. While resumed, the screen renders every agent
 * snapshot, keeps the toggle in step without restarting the agent, and saves the operator's
 * choices in the cloud_ui preferences.
 */
package app.velox.printagent.proto

import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import app.velox.printagent.proto.cloud.ActionOutcome
import app.velox.printagent.proto.cloud.CloudTarget
import app.velox.printagent.proto.cloud.PollOutcome
import app.velox.printagent.proto.cloud.SessionSnapshot

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Conexão com a Cloud: escolha do alvo, registro do agente, confirmação da
 * impressora e controle do agente (ligar/parar, busca avulsa, esquecer
 * identidade).
 */
class CloudActivity : AppCompatActivity() {

    /**
     * Up navigation only closes the screen; returning true marks the event as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    private lateinit var log: AttemptLog
    /**
     * Holds the last entered local addresses and the target choice; saveUi writes them and
     * onCreate reads them back.
     */
    private lateinit var prefs: SharedPreferences

    /**
     * Only the staging button is kept. When it is unchecked, the local target is assumed, so every
     * place that decides the target reads this one button.
     */
    private lateinit var targetStaging: RadioButton
    private lateinit var localServer: EditText
    private lateinit var localSupabase: EditText
    private lateinit var anonKey: EditText
    private lateinit var email: EditText
    private lateinit var password: EditText
    private lateinit var pointName: EditText
    private lateinit var status: TextView
    private lateinit var enrollResult: TextView
    private lateinit var confirmResult: TextView
    private lateinit var agentStateText: TextView
    private lateinit var identityText: TextView
    private lateinit var printerText: TextView
    private lateinit var agentToggle: CheckBox
    private lateinit var localFields: View
    private lateinit var enrollForm: View
    private lateinit var linkedSummary: TextView
    private lateinit var btnRelink: Button

    /**
     * Este aparelho já tem identidade para o alvo selecionado. Preenchido no
     * [refresh]; governa a visibilidade do formulário de registro.
     */
    @Volatile
    var linked = false

    /**
     * O operador pediu para alterar o registro deste aparelho. Mantém o formulário
     * de registro aberto mesmo com o aparelho já vinculado, até um registro
     * bem-sucedido ou uma troca de alvo.
     */
    var relinkRequested = false

    /**
     * True while a background action or the printer confirmation flow is running. onEnroll,
     * onConfirm and onPollNow return early while it is set, and it is only cleared on the main
     * thread.
     */
    var busy = false
    /**
     * Main-thread handler that carries results from AgentRuntime.execute back to the views.
     */
    val ui = Handler(Looper.getMainLooper())

    /** Garante que o toggle reflita o estado real sem disparar o listener. */
    private var syncingToggle = false
    /**
     * The previous snapshot, kept so showSnapshot logs only state changes.
     */
    private var lastSnapshot: SessionSnapshot? = null

    /**
     * Kept as a single instance so the same reference added in onResume can be removed in onPause.
     */
    private val listener: (SessionSnapshot) -> Unit = { s ->
        showSnapshot(s)
    }

    /**
     * Alvo fixo desta build: quando presente, a tela usa só ele e oculta o
     * seletor de alvo.
     */
    private val fixedTarget: CloudTarget? = CloudTarget.forBuild(BuildConfig.TARGET)

    /**
     * Binds the views, restores the saved choices, applies the fixed-target header and wires the
     * listeners. The snapshot listener is attached in onResume, not here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        log = AttemptLog(this)
        prefs = getSharedPreferences("cloud_ui", MODE_PRIVATE)

        targetStaging = findViewById(R.id.targetStaging)
        localServer = findViewById(R.id.localServerInput)
        localSupabase = findViewById(R.id.localSupabaseInput)
        anonKey = findViewById(R.id.anonKeyInput)
        email = findViewById(R.id.emailInput)
        password = findViewById(R.id.passwordInput)
        pointName = findViewById(R.id.pointNameInput)
        status = findViewById(R.id.cloudStatus)
        enrollResult = findViewById(R.id.enrollResult)
        confirmResult = findViewById(R.id.confirmResult)
        agentStateText = findViewById(R.id.agentStateText)
        identityText = findViewById(R.id.identityText)
        printerText = findViewById(R.id.printerText)
        agentToggle = findViewById(R.id.agentToggle)
        localFields = findViewById(R.id.localFields)
        enrollForm = findViewById(R.id.enrollForm)
        linkedSummary = findViewById(R.id.linkedSummary)
        btnRelink = findViewById(R.id.btnRelink)
        btnRelink.setOnClickListener {
            relinkRequested = true
            applyVisibility()
        }

        // Saved values win; the defaults apply only when the key has never been stored.
        localServer.setText(prefs.getString("localServer", "http://10.0.2.2:3000"))
        localSupabase.setText(prefs.getString("localSupabase", "http://10.0.2.2:54321"))
        // Any saved value other than staging selects the local button.
        if (prefs.getString("target", "staging") == "staging") {
            targetStaging.isChecked = true
        } else {
            findViewById<RadioButton>(R.id.targetLocal).isChecked = true
        }
        // Shows the runtime's current point name, or a suggested one when none is set.
        pointName.setText(AgentRuntime.pointName ?: AgentRuntime.suggestedPointName())

        // Com alvo fixo, o seletor de alvo fica oculto e o cabeçalho mostra o alvo.
        if (fixedTarget != null) {
            findViewById<RadioGroup>(R.id.targetGroup).visibility = View.GONE
            findViewById<TextView>(R.id.cloudHeader).text =
                "Cloud — ${fixedTarget.label}"
            findViewById<TextView>(R.id.cloudHeaderHint).text =
                "Ambiente fixo desta build: ${fixedTarget.label}"
        }

        findViewById<Button>(R.id.btnEnroll).setOnClickListener { onEnroll() }
        findViewById<Button>(R.id.btnConfirm).setOnClickListener { onConfirm() }
        findViewById<Button>(R.id.btnPoll).setOnClickListener { onPollNow() }
        findViewById<Button>(R.id.btnForget).setOnClickListener { onForget() }

        // Changes made through setToggle are ignored here, so only operator taps start or pause
        // the agent.
        agentToggle.setOnCheckedChangeListener { _, on ->
            if (syncingToggle) return@setOnCheckedChangeListener
            saveUi()
            if (on) AgentRuntime.start() else AgentRuntime.pause("Parado pelo operador")
        }

        // Trocar o alvo para o agente e desliga o toggle.
        findViewById<RadioGroup>(R.id.targetGroup).setOnCheckedChangeListener { _, _ ->
            AgentRuntime.stopAll("Alvo trocado")
            // The running agent belongs to the previous target, so everything is stopped first.
            // The new choice is then saved, and the toggle is forced off without reaching its
            // listener.
            saveUi()
            setToggle(false)
            // Trocar o alvo volta à pergunta "este aparelho já tem conta?" do novo alvo.
            relinkRequested = false
            // Re-reads the identity for the new target, which recomputes linked and the form
            // visibility.
            refresh()
        }
    }

    override fun onResume() {
        super.onResume()
        // The listener is attached before the cached snapshot is drawn, so the screen shows the
        // last known state at once and later updates as well.
        AgentRuntime.addListener(listener)
        // Mirrors the state the runtime wants, not whether a session is running now; setToggle
        // keeps this from calling start or pause.
        setToggle(AgentRuntime.desiredActive)
        AgentRuntime.lastSnapshot?.let { showSnapshot(it) }
        refresh()
    }

    override fun onPause() {
        // Detaches the listener so snapshots stop reaching the views while the screen is in the
        // background.
        AgentRuntime.removeListener(listener)
        super.onPause()
    }

    /** Alvo escolhido. Mostra erro se os campos de local forem inválidos. */
    private fun target(): CloudTarget? {
        // A fixed target skips the radio buttons and the local-field checks entirely.
        fixedTarget?.let { return it } // ambiente fixo desta build
        return if (targetStaging.isChecked) {
            CloudTarget.Staging
        } else {
            // For the local target both address fields are parsed. An Invalid result shows its
            // message and yields null, and every caller then returns without acting.
            when (val parsed = CloudTarget.parseLocal(localServer.text.toString(), localSupabase.text.toString())) {
                is CloudTarget.Parsed.Ok -> parsed.target
                is CloudTarget.Parsed.Invalid -> {
                    show(parsed.message)
                    null
                }
            }
        }
    }

    /**
     * A checkbox calls its change listener synchronously inside the assignment, so the flag is
     * already set when the listener runs and it skips.
     */
    private fun setToggle(on: Boolean) {
        syncingToggle = true
        agentToggle.isChecked = on
        syncingToggle = false
    }

    /**
     * Addresses are trimmed when stored. With a fixed target, staging is always written, because
     * the radio group is hidden.
     */
    private fun saveUi() {
        prefs.edit()
            .putString("localServer", localServer.text.toString().trim())
            .putString("localSupabase", localSupabase.text.toString().trim())
            .putString("anonKey", anonKey.text.toString().trim())
            .putString("target", if (fixedTarget == null) {
                if (targetStaging.isChecked) "staging" else "local"
            } else {
                "staging"
            })
            .apply()
    }


    /** Mostra uma linha de retorno junto da ação e espelha o conteúdo no status. */
    fun near(view: TextView, message: String, ok: Boolean) {
        // Each call replaces the line's text and color, where ok picks one of two colors, and also
        // overwrites the status line.
        view.visibility = View.VISIBLE
        view.text = message
        view.setTextColor(Color.parseColor(if (ok) "#1B5E20" else "#B71C1C"))
        show(message)
    }

    /**
     * Registra o agente no alvo escolhido pelo controlador do alvo, fora da UI
     * thread, e mostra o resultado.
     */
    private fun onEnroll() {
        // Steps run in order: validate the target, save the choices, stop the agent, then read the
        // fields.
        if (busy) return
        val target = target() ?: return
        saveUi()
        // Registrar troca a identidade do agente: para o agente antes.
        AgentRuntime.stopAll("Novo registro")

        // Credentials are read before the password field is cleared, so a failed attempt needs the
        // password typed again.
        val mail = email.text.toString()
        val pass = password.text.toString()
        // A senha não permanece na UI depois de usada.
        password.setText("")
        // A typed anon key overrides the build key. Only when both are empty does the check below
        // stop enrollment, before any network call.
        val keyText = anonKey.text.toString().trim().ifEmpty { AgentRuntime.buildAnonKey(target) }
        // A blank name falls back to the suggestion, and this name is also used when the server
        // returns no point name.
        val desiredName = pointName.text.toString().trim().ifEmpty { AgentRuntime.suggestedPointName() }

        if (keyText.isEmpty()) {
            near(enrollResult, "Informe a chave pública (anon): este build não tem a do alvo ${target.label}.", false)
            return
        }
        // Shown before the background call so the operator sees progress; run sets busy, so a
        // second tap is ignored.
        near(enrollResult, "Registrando agente em ${target.label}…", true)
        run {
            // Runs on the executor thread. The result is captured and handed to the main thread,
            // where the views are updated.
            val result = AgentRuntime.controller(target).enroll(mail, pass, keyText, desiredName)
            ui.post {
                when (result) {
                    is ActionOutcome.Ok -> {
                        // O servidor pode devolver o nome do Ponto; senão fica o pedido.
                        AgentRuntime.pointName = result.pointName ?: desiredName
                        // A conta/vínculo deste alvo existe de novo: volta ao estado
                        // simples e oculta o formulário de registro.
                        relinkRequested = false
                        near(enrollResult, result.message, true)
                    }
                    is ActionOutcome.Failed -> {
                        // Conflito ou nomes pendentes: descarta o registro pendente.
                        if (result.conflict != null || result.namesRequired != null) {
                            // Either a conflict or a names-required answer discards the pending
                            // enrollment through the controller of the same target.
                            AgentRuntime.controller(target).cancelPendingEnrollment()
                        }
                        near(enrollResult, "FALHOU: ${result.message}", false)
                    }
                }
                // Runs for both outcomes so linked and the form visibility follow the new identity
                // state.
                refresh()
            }
        }
    }

    /** Configura e confirma a impressora pelo [PrinterConfirmFlow]. */
    private fun onConfirm() {
        // target() is called here only to validate the local fields; the flow gets the activity
        // itself and reports back through these callbacks.
        if (busy) return
        target() ?: return
        saveUi()
        PrinterConfirmFlow.start(this, object : PrinterConfirmFlow.Callbacks {
            override fun busy(on: Boolean) {
                // The flow sets busy itself, so the other actions stay blocked while it is on.
                busy = on
            }

            override fun result(message: String, ok: Boolean) = near(confirmResult, message, ok)

            // On completion refresh re-reads the confirmed binding, which updates the printer
            // line.
            override fun done() = refresh()
        })
    }

    /** Busca jobs agora, se já houver impressora configurada. */
    private fun onPollNow() {
        if (busy) return
        val target = target() ?: return
        // Com a sessão do agente ativa, a busca é pedida a ela; senão é avulsa.
        if (AgentRuntime.session(target).pollNow()) {
            show("Buscando agora…")
            return
        }
        val binding = AgentRuntime.binding()
        if (binding == null) {
            show("Configure IP, porta e protocolo na tela de configurações primeiro.")
            return
        }
        show("Buscando jobs (avulso, sem presença)…")
        run {
            // One-off poll with the current binding; the outcome goes to showPoll on the main
            // thread.
            val result = AgentRuntime.controller(target).pollOnce(binding)
            ui.post { showPoll(result) }
        }
    }

    /**
     * Not guarded by busy. It validates the target and asks for confirmation before removing
     * anything.
     */
    private fun onForget() {
        val target = target() ?: return
        AlertDialog.Builder(this)
            .setTitle("Esquecer identidade")
            .setMessage(
                "Remove o token deste aparelho para ${target.label}. " +
                    "Será preciso registrar o agente de novo.",
            )
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Remover") { _, _ ->
                AgentRuntime.pause("Identidade removida")
                // The agent is paused first, and the toggle is forced off without reaching its
                // listener, so the agent does not restart while the token is removed.
                setToggle(false)
                show("Removendo identidade…")
                run {
                    // Removal runs on the executor. The refresh afterwards re-reads the identity,
                    // so linked and the enrollment form follow the result.
                    AgentRuntime.controller(target).forget()
                    ui.post {
                        show("Identidade removida para ${target.label}.")
                        refresh()
                    }
                }
            }
            .show()
    }

    /**
     * A ação roda fora da UI thread: uma exceção vira mensagem visível ao
     * operador, e [busy] é sempre liberado ao fim.
     */
    private fun run(block: () -> Unit) {
        // busy is set on the calling thread before dispatch, so a tap right after this call
        // already sees it.
        busy = true
        AgentRuntime.execute {
            try {
                block()
            } catch (e: Exception) {
                // Only Exception is caught. When the message is null, the class simple name is
                // shown instead.
                ui.post { show("Erro: ${e.message ?: e.javaClass.simpleName}") }
            } finally {
                // Handler posts run in order, so this runs after any ui.post issued inside block:
                // results appear before the actions unlock.
                ui.post { busy = false }
            }
        }
    }

    /**
     * Without a report only status and message appear; with one, the counters are added on a
     * second line.
     */
    fun showPoll(r: PollOutcome) {
        val report = r.report
        val detail = if (report == null) {
            ""
        } else {
            "\nimpressos=${report.printed} não-enviados=${report.notDelivered} " +
                "incertos=${report.uncertain} recusados=${report.rejected} " +
                "alheios=${report.foreign} repetidos=${report.duplicatesSkipped} " +
                "ACKs pendentes=${report.acksPending}"
        }
        show("${r.status}: ${r.message}$detail")
        // Só buscas com jobs tratados entram no diário, numa linha só.
        if (report != null &&
            report.printed + report.uncertain + report.notDelivered + report.rejected > 0
        ) {
            // Logged only when printed + uncertain + notDelivered + rejected is above zero. For
            // example, a report with only 3 duplicates, and all four counters at 0, shows on
            // screen but is not logged. Newlines become spaces so the entry stays on one line.
            log.append("CLOUD | poll ${r.status}$detail".replace("\n", " "))
        }
    }

    /**
     * Called for each snapshot from the listener, and once from onResume with the cached one.
     */
    private fun showSnapshot(s: SessionSnapshot) {
        val previous = lastSnapshot
        lastSnapshot = s
        // Se o agente parou num estado terminal, desliga o toggle.
        if (!s.running && agentToggle.isChecked && s.state.terminal) {
            // Switched off only when the session has stopped in a terminal state while the toggle
            // is still on; setToggle avoids a pause call.
            setToggle(false)
        }
        // Heartbeat and poll times print as hours, minutes and seconds in the device's default
        // time zone, with a dash when absent.
        val fmt = SimpleDateFormat("HH:mm:ss", Locale.US)
        val sb = StringBuilder()
        sb.append("Agente: ${s.state.label}\n")
        // The message is skipped when it is empty or equal to the state label, so it is not
        // printed twice.
        if (s.message.isNotEmpty() && s.message != s.state.label) {
            sb.append("${s.message}\n")
        }
        sb.append(
            if (s.announcedOnline) {
                "Painel: online (presença aceita pelo Cloud)\n"
            } else {
                "Painel: não anunciado\n"
            },
        )
        sb.append("Último heartbeat aceito: ${s.lastHeartbeatOkAtMs?.let { fmt.format(Date(it)) } ?: "—"}\n")
        sb.append("Última busca aceita: ${s.lastPollOkAtMs?.let { fmt.format(Date(it)) } ?: "—"}")
        s.lastReport?.let { r ->
            sb.append("\nÚltimo lote: impressos=${r.printed} não-enviados=${r.notDelivered} incertos=${r.uncertain} repetidos=${r.duplicatesSkipped}")
        }
        // Only the count of uncertain job ids is shown, not the ids.
        if (s.uncertainJobIds.isNotEmpty()) {
            sb.append("\n\nATENÇÃO — impressão com resultado incerto: ${s.uncertainJobIds.size} job(s). ")
            sb.append("Confira na impressora se a etiqueta saiu. O app NUNCA reenvia sozinho.")
        }
        sb.append("\n\n\"Online\" quer dizer que o agente está conectado e recebendo jobs; não confirma que a etiqueta saiu.")
        agentStateText.text = sb.toString()

        // Só as transições interessam ao diário; o texto completo fica na tela.
        if (previous?.state != s.state) {
            // previous is null for the first snapshot, so the first state seen after the screen is
            // created is always logged.
            log.append("CLOUD | estado: ${s.state.label}")
        }
    }

    /**
     * The target is worked out without feedback. Unlike target(), an invalid local address leaves
     * the status line alone; only the identity text changes, and the rest stays as it was.
     */
    fun refresh() {
        // The printer binding is read on the main thread before dispatch; identity, confirmed
        // binding and email are read on the executor.
        val binding = AgentRuntime.binding()
        val target = fixedTarget ?: if (targetStaging.isChecked) {
            CloudTarget.Staging
        } else {
            (CloudTarget.parseLocal(
                localServer.text.toString(),
                localSupabase.text.toString(),
            ) as? CloudTarget.Parsed.Ok)?.target
        }
        if (target == null) {
            identityText.text = "Alvo local inválido."
            return
        }
        // A leitura da identidade persistida roda fora da UI thread.
        AgentRuntime.execute {
            val controller = AgentRuntime.controller(target)
            val identity = controller.identity()
            val confirmed = controller.confirmedBinding()
            val email = controller.accountEmail()
            ui.post {
                // linked is written here, on the main thread, right before applyVisibility uses
                // it.
                linked = identity != null
                // The summary shows only the first 8 characters of the agent id; the full id goes
                // into the identity text below.
                linkedSummary.text = if (identity == null) {
                    "Este aparelho não está vinculado a ${target.label}."
                } else {
                    "Conta: ${email ?: "e-mail não disponível (entre de novo para exibir)"}\n" +
                        "Vinculado a ${target.label}: agente ${identity.agentId.take(8)}…, " +
                        "Ponto \"${AgentRuntime.pointName ?: "—"}\"."
                }
                // Cases are checked in order: no binding, never confirmed, confirmed binding
                // differs from the current one, otherwise confirmed.
                printerText.text = when {
                    binding == null ->
                        "Nenhuma impressora configurada (Impressora, protocolo e rede)."
                    confirmed == null ->
                        "${binding.protocol} em ${binding.endpoint} — protocolo ainda não confirmado."
                    confirmed != binding ->
                        "${binding.protocol} em ${binding.endpoint} — mudou desde a confirmação " +
                            "(${confirmed.protocol} em ${confirmed.endpoint}); confirme de novo."
                    else -> "${binding.protocol} em ${binding.endpoint} — confirmado."
                }
                applyVisibility()
                val sb = StringBuilder()
                sb.append("App: 0.6.0-rc16-prod (versionCode 29)\n")
                sb.append("Ambiente: ${target.label}\n")
                // Reports only whether the build carries a key for this target, never the key
                // itself.
                sb.append("Chave pública no build: ${if (AgentRuntime.buildAnonKey(target).isNotEmpty()) "sim" else "não"}\n")
                if (identity == null) {
                    sb.append("Agente: não registrado\n")
                } else {
                    sb.append("Agente: ${identity.agentId}\n")
                    sb.append("Tenant: ${identity.tenantId}\n")
                    sb.append("Contrato: ${identity.artifactContract}\n")
                }
                sb.append(if (confirmed == null) {
                    "Protocolo: não confirmado"
                } else {
                    "Protocolo confirmado: ${confirmed.protocol} em ${confirmed.endpoint}"
                })
                // The warning needs both bindings present and different, which matches the third
                // case of the printer text.
                if (confirmed != null && binding != null && confirmed != binding) {
                    sb.append("\nATENÇÃO: o destino mudou desde a confirmação — confirme de novo.")
                }
                identityText.text = sb.toString()
            }
        }
    }

    /**
     * Mostra só o que faz sentido agora: os campos de rede local só com o alvo
     * Local; o formulário de registro fica recolhido depois que o aparelho já
     * está vinculado; e o botão de alterar registro aparece só nesse caso.
     */
    fun applyVisibility() {
        // The local fields show only when there is no fixed target and staging is unchecked.
        val local = fixedTarget == null && !targetStaging.isChecked
        localFields.visibility = if (local) View.VISIBLE else View.GONE
        // Fora do alvo Local, o campo da chave some quando o build já traz a chave.
        val prebaked = AgentRuntime.buildAnonKey(fixedTarget ?: CloudTarget.Staging).isNotEmpty()
        anonKey.visibility = if (!local && prebaked) View.GONE else View.VISIBLE
        // For example, linked true and relinkRequested false hides the form and shows the relink
        // button. Pressing it sets relinkRequested, which shows the form and hides the button.
        val alreadyLinked = linked && !relinkRequested
        enrollForm.visibility = if (alreadyLinked) View.GONE else View.VISIBLE
        btnRelink.visibility = if (linked && !relinkRequested) View.VISIBLE else View.GONE
    }

    /**
     * A single status line; each message replaces the previous one.
     */
    fun show(message: String) {
        status.text = message
    }
}
