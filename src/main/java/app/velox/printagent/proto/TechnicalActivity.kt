/*
 * Shows a support screen that gathers agent, account, cloud and printer facts on a background
 * task, groups them into titled cards, lets the user copy them as plain text and lets them ask a
 * Bluetooth printer for its status without printing. Each time the screen starts, load builds a
 * SupportFacts snapshot away from the main thread and posts it to render. Render rebuilds the
 * whole view tree inside content, including hidden status and result text views that later
 * handlers find by tag. The status test runs on its own single-thread worker and posts its message
 * back to the main thread for logging and display.
 */
package app.velox.printagent.proto

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Tela "Informações técnicas".
 *
 * Mostra os dados de suporte agrupados em seções por [TechnicalSummary] a partir de [SupportFacts],
 * permite copiá-los com [SupportInfo] e testar a resposta de estado da impressora Bluetooth.
 */
class TechnicalActivity : AppCompatActivity() {

    // Fatos da última leitura.
    private var facts: SupportFacts? = null

    // Handler da main, para postar os resultados lidos em segundo plano.
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Turns epoch milliseconds into day/month plus time. For example, a heartbeat at 14:07:09 on 5
     * March is shown as "05/03 14:07:09". The fixed locale keeps the digits the same on every
     * device.
     */
    private val time = SimpleDateFormat("dd/MM HH:mm:ss", Locale.US)

    /**
     * Set in onCreate before any load or render runs. It is the only parent that render fills and
     * that the tag lookups search.
     */
    private lateinit var content: LinearLayout

    // Worker dedicado de uma única thread: a consulta de estado é bloqueante e roda uma por vez.
    private val statusWorker = java.util.concurrent.Executors.newSingleThreadExecutor { r ->
        Thread(r, "status-test").apply { isDaemon = true }
    }

    /**
     * The action bar's up arrow just closes this screen and returns to whatever opened it.
     */
    override fun onSupportNavigateUp(): Boolean { finish(); return true }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Informações técnicas"

        // The scroll view wraps a single vertical column, so a long list of sections can scroll.
        val scroll = ScrollView(this).apply { setBackgroundColor(androidx.core.content.ContextCompat.getColor(context, R.color.vc_background)) }
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(24))
        }
        scroll.addView(content, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        setContentView(scroll)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onStart() {
        super.onStart()
        load()   // relê os dados sempre que a tela é aberta
    }

    override fun onDestroy() {
        statusWorker.shutdown()   // a consulta em curso termina; a thread não sobrevive à tela
        super.onDestroy()
    }

    /**
     * Converts density-independent units to pixels and truncates the result. For example, with a
     * density of 2.75, dp(16) is 44.0, which gives 44, and dp(8) is 22.
     */
    private fun dp(v: Int): Int = (v * resources.displayMetrics.density).toInt()

    /** Lê os fatos fora da main e os exibe. */
    private fun load() {
        // With no target, nothing is read or posted, so content keeps whatever an earlier render
        // left in it, or stays empty.
        val target = AgentRuntime.target() ?: run {
            // Sem alvo de cloud configurado: nada a mostrar.
            return
        }
        AgentRuntime.execute {
            val controller = AgentRuntime.controller(target)
            val identity = controller.identity()
            val provisioned = AgentRuntime.binding()
            val confirmed = controller.confirmedBinding()
            val snap = AgentRuntime.lastSnapshot
            // The derived home status is used here only for its printerLine. bindingConfirmed is
            // true unless both bindings exist and differ. For example, if confirmed is null it is
            // true, and if confirmed and provisioned are different objects that are not equal it
            // is false.
            val home = HomeStatus.derive(
                HomeInputs(
                    buildReady = true,
                    linked = identity != null,
                    state = snap?.state,
                    stateMessage = snap?.message,
                    desiredActive = AgentRuntime.desiredActive,
                    protocolConfirmed = confirmed != null,
                    destinationMatchesConfirmation = confirmed == null || provisioned == null || confirmed == provisioned,
                    printer = PrinterMonitor.status,
                    uncertainCount = snap?.uncertainJobIds?.size ?: 0,
                    serviceRunning = PrintAgentService.running,
                    connection = provisioned?.endpoint?.kind
                ),
                time = { time.format(Date(it)) }
            )
            // Unlike bindingConfirmed above, confirmedMatchesProvisioned is false when nothing is
            // confirmed, because a null from let compared with true gives false. Timestamps and
            // the print report stay null until the snapshot has them.
            val f = SupportFacts(
                appVersion = "0.6.0-rc16-prod",
                versionCode = 29,
                android = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                device = "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}",
                target = target.label,
                agentId = identity?.agentId,
                tenantId = identity?.tenantId,
                pointName = AgentRuntime.pointName,
                destination = provisioned?.let { "${it.protocol} ${it.endpoint}" },
                protocolConfirmed = confirmed?.let { it == provisioned } == true,
                serviceRunning = PrintAgentService.running,
                desiredActive = AgentRuntime.desiredActive,
                agentState = snap?.state?.name,
                homePriority = null,
                accountEmail = controller.accountEmail(),
                agentLabel = snap?.state?.label,
                printerSituation = home.printerLine,
                heartbeatAt = snap?.lastHeartbeatOkAtMs?.let { time.format(Date(it)) },
                pollAt = snap?.lastPollOkAtMs?.let { time.format(Date(it)) },
                lastBatch = snap?.lastReport?.let {
                    "impressos ${it.printed} · não enviados ${it.notDelivered} · incertos ${it.uncertain}"
                },
                connection = provisioned?.endpoint?.kind?.label
            )
            // Both the stored facts and the view rebuild happen on the main thread, which is the
            // only thread that touches the views.
            ui.post { facts = f; render(f) }
        }
    }

    private fun render(f: SupportFacts) {
        // Clearing first keeps a repeated onStart from stacking duplicate sections. It also
        // discards any status or copy message that was shown earlier.
        content.removeAllViews()
        // Each section becomes a bold title followed by one card, and each row adds a muted label
        // above a selectable value.
        for (section in TechnicalSummary.sections(f)) {
            content.addView(sectionTitle(section.title))
            val card = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_card)
                setPadding(dp(16), dp(10), dp(16), dp(10))
            }
            for (row in section.rows) {
                card.addView(TextView(this).apply {
                    text = row.label
                    textSize = 12f
                    setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.vc_text_muted))
                    setPadding(0, dp(8), 0, 0)
                })
                card.addView(TextView(this).apply {
                    text = row.value
                    textSize = 15f
                    setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.vc_text))
                    setTextIsSelectable(true)
                })
            }
            content.addView(card, matchWrap())
        }

        // Teste de resposta de estado da impressora configurada.
        content.addView(sectionTitle("Testar resposta de estado"))
        content.addView(TextView(this).apply {
            text = "Pergunta à impressora como ela está, sem imprimir."
            textSize = 13f
            setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.vc_text_muted))
            setPadding(dp(4), 0, dp(4), dp(4))
        })
        content.addView(button("Testar resposta de estado") { testStatus() }, matchWrap())
        // This view starts hidden and has no text. showStatus finds it by the "status" tag, so the
        // tag must stay unique inside content.
        content.addView(TextView(this).apply {
            textSize = 14f
            visibility = View.GONE
            tag = "status"
            setTextIsSelectable(true)
            setPadding(dp(4), dp(8), dp(4), 0)
        })

        content.addView(sectionTitle("Suporte"))
        content.addView(button("Copiar informações para o suporte") { copy(f) }, matchWrap())
        // This is a hidden confirmation line that copy reveals by finding the "result" tag.
        content.addView(TextView(this).apply {
            id = View.generateViewId()
            textSize = 13f
            visibility = View.GONE
            tag = "result"
            setPadding(dp(4), dp(8), dp(4), 0)
        })

        content.addView(sectionTitle("Ferramentas avançadas"))
        content.addView(TextView(this).apply {
            text = "Para a equipe técnica do PedidoBox. Mexem na configuração do aparelho."
            textSize = 13f
            setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.vc_text_muted))
            setPadding(dp(4), 0, dp(4), dp(4))
        })
        // Each of these buttons only starts another screen; nothing here changes the
        // configuration.
        content.addView(button("Impressora, protocolo e rede") { startActivity(Intent(this, MainActivity::class.java)) }, matchWrap())
        content.addView(button("Cloud e vínculo") { startActivity(Intent(this, CloudActivity::class.java)) }, matchWrap())
    }

    /** Mostra o resultado do teste, com a cor conforme [ok] (null = neutro). */
    private fun showStatus(text: String, ok: Boolean?) {
        // If render has not run yet, the tag lookup finds nothing and the message is dropped
        // without an error.
        val v = content.findViewWithTag<TextView>("status") ?: return
        v.visibility = View.VISIBLE; v.text = text
        // true maps to the ok color, false to the error color, and null to the normal text color
        // for progress or neutral notes.
        val color = when (ok) {
            true -> R.color.vc_state_ok
            false -> R.color.vc_state_error
            null -> R.color.vc_text
        }
        v.setTextColor(androidx.core.content.ContextCompat.getColor(this, color))
    }

    /**
     * "Testar resposta de estado": pergunta à impressora Bluetooth como ela está, sem imprimir,
     * no worker dedicado. Quando a resposta chega completa, registra a impressora na memória de
     * estado; o resultado vai para o log de tentativas e para a tela.
     */
    private fun testStatus() {
        // Without a provisioned binding there is nothing to ask, so the failure is shown in the
        // error color.
        val target = AgentRuntime.binding() ?: run {
            showStatus("Configure a impressora primeiro.", false); return
        }
        // Só a impressora Bluetooth pode ser consultada.
        val bt = target.endpoint as? PrinterEndpoint.Bluetooth ?: run {
            // Other endpoint kinds get a neutral note instead of an error, because the test simply
            // does not apply to them.
            showStatus("Disponível para impressora Bluetooth.", null); return
        }
        showStatus("Perguntando à impressora…", null)
        // The log is created on the main thread here, and its append call also runs on the main
        // thread inside the post below.
        val log = AttemptLog(this)   // registra o resultado da consulta no log de tentativas
        // Because the worker has a single thread, repeated taps queue up and run one after another
        // rather than opening parallel connections.
        statusWorker.execute {
            val answer = BluetoothPrinting.client(this).queryStatus(
                endpoint = bt,
                request = PrinterStatusQuery.request(target.protocol),
                // Encerra a leitura quando a resposta estiver completa para o protocolo.
                isComplete = { PrinterStatusQuery.isComplete(target.protocol, it) },
            )
            // describe turns the raw answer into the text to show and an ok flag, which later
            // drives the color.
            val (message, ok) = StatusTest.describe(protocol = target.protocol, answer = answer)
            // Só uma resposta completa é registrada na memória de estado.
            if (answer is BluetoothRfcommClient.StatusAnswer.Answered &&
                PrinterStatusQuery.isComplete(target.protocol, answer.bytes)
            ) {
                // The printer is remembered under a key derived from the binding, so the entry
                // follows the configured printer rather than this particular test.
                AgentRuntime.printerStatusMemory.remember(PrinterStatusMemory.keyOf(target))
            }
            // The log entry is written before the screen is updated, and both use the same message
            // and protocol.
            ui.post {
                log.append("IMPRESSORA | consulta de estado (${target.protocol}): $message")
                showStatus(message, ok)
            }
        }
    }

    private fun matchWrap() = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

    /**
     * This is a bold heading with extra top padding, used to separate the sections.
     */
    private fun sectionTitle(text: String) = TextView(this).apply {
        this.text = text
        textSize = 14f
        setTypeface(typeface, android.graphics.Typeface.BOLD)
        setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.vc_teal_ink))
        setPadding(dp(4), dp(16), 0, dp(6))
    }

    /**
     * Turning off all caps keeps the Portuguese labels in the casing written here.
     */
    private fun button(label: String, onClick: () -> Unit) = Button(this).apply {
        text = label
        isAllCaps = false
        setOnClickListener { onClick() }
    }

    private fun copy(f: SupportFacts) {
        // The copied text comes from the facts passed when the buttons were rendered. Copying does
        // not read the data again, so it matches what is on screen.
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("PedidoBox Print — suporte", SupportInfo.text(f)))
        content.findViewWithTag<TextView>("result")?.apply {
            visibility = View.VISIBLE
            text = "Informações copiadas. Cole na conversa com o suporte."
            setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.vc_state_ok))
        }
    }
}
