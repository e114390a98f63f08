/*
 * Settings and support screen: it reads AgentRuntime and PrintAgentService state to show receiving
 * status, app and location info and the account initial, and sends each button to setup, the test
 * print flow, renaming, the technical screen or support copying. Work that goes through the cloud
 * controller runs on AgentRuntime.execute, and its results come back through the main-looper
 * handler before any view or field is touched. render runs on every onStart and again after
 * renames and pause/resume, so the screen follows runtime state. The views are bound in onCreate,
 * which must happen before render reads them.
 */
package app.velox.printagent.proto

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import app.velox.printagent.proto.cloud.ActionOutcome
import app.velox.printagent.proto.cloud.CloudTarget

/**
 * Configurações e suporte: estado do serviço, dispositivo, refazer a impressora,
 * **imprimir etiqueta de teste**, **renomear o local e o aparelho**, área técnica
 * e cópia das informações de suporte.
 *
 * Diagnóstico (equipamento/conexão/eventos) mora no [TechnicalActivity].
 */
class SettingsActivity : AppCompatActivity() {

    /**
     * Main-thread handler: every background result is posted through it because views may only be
     * changed on the main thread, and the delayed re-renders after pause and resume also use it.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * These lateinit views are assigned in onCreate; render, called from onStart, depends on that
     * order.
     */
    private lateinit var serviceState: TextView
    private lateinit var btnServiceToggle: Button
    private lateinit var deviceInfo: TextView
    private lateinit var result: TextView
    /** Último e-mail conhecido da conta — passado ao cartão da conta. */
    @Volatile internal var accountEmail: String? = null
    /**
     * Written together with accountEmail only inside renderAccount's main-thread post. Until that
     * fetch completes, a tap on the initial opens the card with a null email and unlinked.
     */
    @Volatile internal var accountLinked = false
    /** Inicial no canto da barra: toque abre "Sua conta". */
    lateinit var accountInitial: TextView

    /**
     * Up only finishes this activity, so the user returns to whatever activity is beneath it.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Configurações e suporte"

        // Círculo da conta no canto direito da barra.
        accountInitial = TextView(this).apply {
            setBackgroundResource(R.drawable.bg_account)
            gravity = Gravity.CENTER
            setTextColor(ContextCompat.getColor(this@SettingsActivity, R.color.vc_yellow))
            textSize = 16f
            setTypeface(typeface, Typeface.BOLD)
            contentDescription = "Sua conta"
            // The listener reads accountEmail and accountLinked at tap time rather than at
            // creation, so it always passes the latest values.
            setOnClickListener { AccountActions.showCard(this@SettingsActivity, accountEmail, accountLinked) }
        }
        // The 36 dp side is converted to pixels and truncated; at density 3.0 that gives 108 px.
        val size = (36 * resources.displayMetrics.density).toInt()
        supportActionBar?.run {
            setDisplayShowCustomEnabled(true)
            // CENTER_VERTICAL or END places the circle at the end of the bar, with a 12 dp end
            // margin (24 px at density 2.0).
            setCustomView(accountInitial, ActionBar.LayoutParams(size, size, Gravity.CENTER_VERTICAL or Gravity.END).apply {
                marginEnd = (12 * resources.displayMetrics.density).toInt()
            })
        }

        serviceState = findViewById(R.id.serviceState)
        btnServiceToggle = findViewById(R.id.btnServiceToggle)
        deviceInfo = findViewById(R.id.deviceInfo)
        result = findViewById(R.id.settingsResult)

        btnServiceToggle.setOnClickListener { onToggleService() }
        // Reuses the setup activity and adds the extra "from" = "redo-printer". How that value is
        // interpreted is decided inside SetupActivity.
        findViewById<Button>(R.id.btnRedoPrinter).setOnClickListener {
            startActivity(Intent(this, SetupActivity::class.java).putExtra("from", "redo-printer"))
        }
        findViewById<Button>(R.id.btnTestPrint).setOnClickListener {
            // Imprime a etiqueta de teste pelo fluxo de confirmação da impressora.
            PrinterConfirmFlow.start(this, object : PrinterConfirmFlow.Callbacks {
                // Flow results are shown in the result line, and busy is ignored, so no progress
                // indicator appears while the test label is handled.
                override fun result(message: String, ok: Boolean) = show(message, ok)
                override fun busy(on: Boolean) = Unit
            })
        }
        findViewById<Button>(R.id.btnRenameNames).setOnClickListener { onRename() }
        findViewById<Button>(R.id.btnTechnical).setOnClickListener {
            startActivity(Intent(this, TechnicalActivity::class.java))
        }
        findViewById<Button>(R.id.btnCopySupport).setOnClickListener { copySupport() }
    }

    override fun onStart() {
        super.onStart()
        // Re-rendering on each start picks up changes made in setup, the technical screen or while
        // the app was in the background.
        render()
    }

    /** Mostra o estado desejado e o real do serviço, o botão de pausa e o dispositivo. */
    private fun render() {
        val running = PrintAgentService.running
        // Paused (desiredActive false) takes precedence over running. A service that is still
        // running after a pause shows as paused, and desired-active but not running shows as
        // stopped.
        val paused = !AgentRuntime.desiredActive
        serviceState.text = when {
            paused -> "Recebimento pausado"
            running -> "Recebendo etiquetas"
            else -> "Recebimento parado"
        }
        serviceState.setCompoundDrawablesRelativeWithIntrinsicBounds(
            when {
                paused -> R.drawable.ic_row_pause
                running -> R.drawable.ic_row_check
                else -> R.drawable.ic_row_pause
            }, 0, 0, 0,
        )

        // O botão descreve a consequência da ação.
        btnServiceToggle.text = when {
            // The button depends only on paused. When the service is stopped but desired active,
            // it still offers to pause.
            paused -> "Voltar a receber etiquetas"
            else -> "Pausar o recebimento de etiquetas"
        }
        btnServiceToggle.setCompoundDrawablesRelativeWithIntrinsicBounds(
            if (paused) R.drawable.ic_row_play else R.drawable.ic_row_pause,
            0,
            0,
            0,
        )

        // Versão do app e, se houver, o nome do local.
        val printer = AgentRuntime.pointName?.let { "\nImpressora: $it" }.orEmpty()
        // The location line is added only when pointName is non-null; otherwise the suffix is
        // empty and just the version shows.
        deviceInfo.text = "ValidaChef Print 0.6.0-rc16-prod$printer"

        renderAccount()
    }

    /** Busca a conta em segundo plano e atualiza a inicial na barra. */
    private fun renderAccount() {
        // With no target the fetch is skipped, and the initial and account fields keep their
        // previous values.
        val t = AgentRuntime.target() ?: return
        AgentRuntime.execute {
            val ctl = AgentRuntime.controller(t)
            val email = ctl.accountEmail()
            // Linked means the controller returned a non-null identity.
            val linked = ctl.identity() != null
            val account = Account.view(email, linked)
            // The fields, the initial and its description are all updated together in this
            // main-thread post, so a tap never sees one without the other.
            ui.post {
                accountEmail = email
                accountLinked = linked
                accountInitial.showAccount(account)
                accountInitial.contentDescription =
                    if (account.emailKnown) "Sua conta: ${account.title}" else "Sua conta"
            }
        }
    }

    /**
     * The result line stays hidden until the first message. ok picks green over red, and progress
     * text such as "Salvando…" also uses ok = true.
     */
    internal fun show(message: String, ok: Boolean) {
        result.visibility = View.VISIBLE
        result.text = message
        result.setTextColor(Color.parseColor(if (ok) "#0D826C" else "#B91C1C"))
    }

    /** Renomeia o local e o aparelho num único diálogo. Se a impressora do local
     *  diverge, pede outro nome para o local. */
    private fun onRename() {
        // Without a target no dialog opens.
        val t = AgentRuntime.target() ?: return
        PointConflictDialogs.renameLocalAndDevice(
            this, AgentRuntime.pointName, AgentRuntime.deviceName(),
        ) { newLocal, newDevice ->
            if (newLocal == null && newDevice == null) return@renameLocalAndDevice
            // Reached only when at least one name is non-null. The other may still be null and is
            // passed to the controller as null.
            saveNames(t, newLocal, newDevice)
        }
    }

    private fun saveNames(t: CloudTarget, newLocal: String?, newDevice: String?) {
        // The progress message appears at once; the controller call runs off the main thread and
        // its outcome is handled in the post below.
        show("Salvando…", true)
        AgentRuntime.execute {
            val r = AgentRuntime.controller(t).renameLocalAndDevice(newLocal, newDevice)
            ui.post {
                when (r) {
                    is ActionOutcome.Ok -> {
                        // pointName is replaced only when the success carries one. The device name
                        // is not stored here; render reads it later from AgentRuntime.
                        r.pointName?.let { AgentRuntime.pointName = it }
                        // Registra a troca de nomes no log de tentativas.
                        val quem = listOfNotNull(
                            newLocal?.let { "local \"$it\"" },
                            newDevice?.let { "aparelho \"$it\"" },
                        ).joinToString(" e ")
                        // The log text lists only the names supplied: both give local "A" e
                        // aparelho "B", and a device-only rename gives just the aparelho part.
                        AttemptLog(this).append("NOMES | $quem salvo(s) (configurações)")
                        show("Nomes salvos.", true)
                        render()
                    }
                    is ActionOutcome.Failed -> {
                        // A non-null printerDiffers opens the conflict dialog with the conflicting
                        // name. Choosing a new local name calls saveNames again with that name and
                        // the same device name, and this can repeat; dismissing does nothing.
                        val conflict = r.printerDiffers
                        if (conflict != null) {
                            show("Dê outro nome a este local, para a etiqueta sair na impressora certa.", false)
                            PointConflictDialogs.printerDiffers(
                                this,
                                conflict.name,
                                { copy -> saveNames(t, copy, newDevice) },
                                {},
                            )
                        } else show(r.message, false)
                    }
                    else -> {}
                }
            }
        }
    }

    private fun onToggleService() {
        // Resuming needs no confirmation; only pausing asks first.
        if (!AgentRuntime.desiredActive) {
            AttemptLog(this).append("SERVIÇO | retomado pelo operador (configurações)")
            AgentRuntime.start()
            show("Voltando a receber etiquetas.", true)
            // Re-render is deferred by 800 ms instead of running at once, so the status and button
            // keep their old text until PrintAgentService.running has had time to change.
            ui.postDelayed({ render() }, 800)
            return
        }
        // Pausar pede confirmação, explicando o risco.
        AlertDialog.Builder(this)
            .setTitle("Pausar o recebimento de etiquetas?")
            .setMessage(
                "Enquanto estiver pausado, as etiquetas do ValidaChef não chegam a este celular.",
            )
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Pausar") { _, _ ->
                AttemptLog(this).append("SERVIÇO | pausado pelo operador (configurações)")
                // The reason string goes to AgentRuntime.pause; what it does with it is decided
                // there.
                AgentRuntime.pause("Serviço pausado pelo operador")
                show("Recebimento de etiquetas pausado.", true)
                // Same deferred refresh as resume, with a 500 ms delay.
                ui.postDelayed({ render() }, 500)
            }
            .show()
    }

    /** "Copiar informações de suporte" — monta o texto via [SupportInfo] a partir
     *  dos estados do app e copia para a área de transferência. */
    private fun copySupport() {
        // Without a target nothing is copied and no message is shown.
        val t = AgentRuntime.target() ?: return
        AgentRuntime.execute {
            val ctl = AgentRuntime.controller(t)
            val identity = ctl.identity()
            val selected = AgentRuntime.binding()        // escolhida no setup
            // The support flag below is true only when a confirmed binding exists and equals the
            // one selected in setup.
            val confirmed = ctl.confirmedBinding()       // confirmada
            // SupportFacts arguments are positional up to connection, so their order must follow
            // its constructor; the null slot is passed empty on purpose.
            val support = SupportFacts(
                "0.6.0-rc16-prod",
                29,
                "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                "${Build.MANUFACTURER} ${Build.MODEL}",
                t.label,
                identity?.agentId,
                identity?.tenantId,
                AgentRuntime.pointName,
                selected?.let { "${it.protocol} ${it.endpoint}" },
                confirmed != null && confirmed == selected,
                PrintAgentService.running,
                AgentRuntime.desiredActive,
                AgentRuntime.lastSnapshot?.state?.name,
                null,
                ctl.accountEmail(),
                connection = selected?.endpoint?.kind?.label,
            )
            // The text is built on the background thread, and only the clipboard write and message
            // go back to the main thread.
            val text = SupportInfo.text(support)
            ui.post {
                val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // The first argument is the clip's label; the pasted content is only the support
                // text.
                cm.setPrimaryClip(ClipData.newPlainText("ValidaChef Print — suporte", text))
                show("Informações copiadas. Cole na conversa com o suporte.", true)
            }
        }
    }
}
