/*
 * The process-wide agent: which cloud target the app talks to, one controller and one session per
 * target, the operator's wish (receiving or paused, kept across restarts), the print point's name,
 * and the listeners that screens and the service attach to the session snapshots. Starting or
 * pausing the agent starts or stops PrintAgentService, which runs the session.
 */
package app.velox.printagent.proto

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import app.velox.printagent.proto.cloud.AgentEvent
import app.velox.printagent.proto.cloud.AgentSession
import app.velox.printagent.proto.cloud.CloudAgentController
import app.velox.printagent.proto.cloud.CloudTarget
import app.velox.printagent.proto.cloud.DiagnosticsSource
import app.velox.printagent.proto.cloud.ExecutorSessionScheduler
import app.velox.printagent.proto.cloud.FileJobJournal
import app.velox.printagent.proto.cloud.HeartbeatInfo
import app.velox.printagent.proto.cloud.OkHttpWsConnector
import app.velox.printagent.proto.cloud.PRINT_CHECK_CAPABILITY
import app.velox.printagent.proto.cloud.PrinterBinding
import app.velox.printagent.proto.cloud.PublicKeyCheck
import app.velox.printagent.proto.cloud.RawSender
import app.velox.printagent.proto.cloud.RealtimeWakeChannel
import app.velox.printagent.proto.cloud.SessionSnapshot
import app.velox.printagent.proto.cloud.SharedPrefsCloudSettings
import app.velox.printagent.proto.cloud.SharedPrefsDeviceNameStore
import app.velox.printagent.proto.cloud.SharedPrefsSecretStore
import app.velox.printagent.proto.cloud.TcpRawSender
import app.velox.printagent.proto.cloud.UrlConnectionTransport
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.json.JSONObject

@SuppressLint("StaticFieldLeak") // holds only the application context
object AgentRuntime {
    private lateinit var app: Context
    private lateinit var prefs: SharedPreferences
    private lateinit var ui: Handler
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "agent-runtime").apply { isDaemon = true } }
    private val controllers = HashMap<String, CloudAgentController>()
    private val sessions = HashMap<String, AgentSession>()
    private val listeners = CopyOnWriteArrayList<(SessionSnapshot) -> Unit>()

    /** Memória do último estado confirmado de cada impressora. */
    val printerStatusMemory = InMemoryPrinterStatusMemory()

    /** O último retrato publicado por uma sessão. */
    @Volatile
    var lastSnapshot: SessionSnapshot? = null
        private set

    /** O que o OPERADOR pediu: receber etiquetas (true) ou pausado. */
    var desiredActive: Boolean
        get() = prefs.getBoolean("desiredActive", false)
        private set(value) {
            prefs.edit().putBoolean("desiredActive", value).apply()
        }

    /** Nome do ponto de impressão deste aparelho. */
    var pointName: String?
        get() = prefs.getString("pointName", null)
        set(value) {
            prefs.edit().putString("pointName", value).apply()
        }

    fun init(context: Context) {
        app = context.applicationContext
        ui = Handler(Looper.getMainLooper())
        prefs = app.getSharedPreferences("agent_runtime", Context.MODE_PRIVATE)
        // A new application: nothing of an earlier one listens any more.
        lastSnapshot = null
        listeners.clear()
    }

    /** O alvo fixo da build; sem ele, a escolha salva na tela Cloud (null se inválida). */
    fun target(): CloudTarget? {
        CloudTarget.forBuild(BuildConfig.TARGET)?.let { return it }
        val ui = app.getSharedPreferences("cloud_ui", Context.MODE_PRIVATE)
        if (ui.getString("target", "staging") == "staging") return CloudTarget.Staging
        return (CloudTarget.parseLocal(ui.getString("localServer", null), ui.getString("localSupabase", null))
            as? CloudTarget.Parsed.Ok)?.target
    }

    /**
     * A anon key que a build carrega para o alvo, só se ela for a do projeto certo; para um alvo
     * Local, a digitada na tela Cloud. Senão "".
     */
    fun buildAnonKey(target: CloudTarget): String = when (target) {
        is CloudTarget.Production -> BuildConfig.PRODUCTION_SUPABASE_ANON_KEY
            .takeIf { PublicKeyCheck.isAnonFor(it, PublicKeyCheck.PRODUCTION_REF) }
        is CloudTarget.Staging -> BuildConfig.STAGING_SUPABASE_ANON_KEY
            .takeIf { PublicKeyCheck.isAnonFor(it, PublicKeyCheck.STAGING_REF) }
        is CloudTarget.Local -> app.getSharedPreferences("cloud_ui", Context.MODE_PRIVATE).getString("anonKey", null)
    }.orEmpty()

    fun execute(block: () -> Unit) {
        worker.execute(block)
    }

    /** O destino escolhido neste aparelho agora. */
    fun binding(): PrinterBinding? = DestinationStore(app).binding()

    fun deviceName(): String = DeviceNames.preferred(
        SharedPrefsDeviceNameStore(app).custom(),
        Settings.Global.getString(app.contentResolver, Settings.Global.DEVICE_NAME),
        Build.MODEL,
    )

    fun suggestedPointName(): String = deviceName()

    /** Contexto do aparelho para diagnósticos, com o estado atual do canal realtime. */
    private fun deviceContext(): JSONObject = DeviceContextProbe.snapshot(app, lastSnapshot?.realtimeConnected)

    private fun deviceKey(): String? =
        DeviceKey.fromPlatformId(Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID))

    fun controller(target: CloudTarget): CloudAgentController = synchronized(this) {
        controllers.getOrPut(target.key) {
            val log = AttemptLog(app)
            lateinit var controller: CloudAgentController
            val tcp = TcpRawSender()
            controller = CloudAgentController(
                target = target,
                http = UrlConnectionTransport(),
                secrets = SharedPrefsSecretStore(app),
                settings = SharedPrefsCloudSettings(app),
                journal = FileJobJournal(File(app.filesDir, "journal-${target.key.hashCode().toUInt()}.jsonl")),
                sender = RawSender { endpoint, payload ->
                    if (endpoint is PrinterEndpoint.Bluetooth) BluetoothPrinting.client(app).send(endpoint, payload)
                    else tcp.send(endpoint, payload)
                },
                agentVersion = BuildConfig.VERSION_NAME,
                log = { log.append(it) },
                deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}",
                deviceKey = { deviceKey().orEmpty() },
                diagnostics = object : DiagnosticsSource {
                    override fun deviceContext() = this@AgentRuntime.deviceContext()
                    override fun logTail() = log.lines()
                    override fun sinceLastDeliveryMs() =
                        controller.lastCompletedAtMs()?.let { System.currentTimeMillis() - it }
                },
                deviceName = { deviceName() },
                deviceNames = SharedPrefsDeviceNameStore(app),
            )
            controller
        }
    }

    fun session(target: CloudTarget): AgentSession = synchronized(this) {
        sessions.getOrPut(target.key) {
            val controller = controller(target)
            val log = AttemptLog(app)
            lateinit var session: AgentSession
            session = AgentSession(
                controller = controller,
                binding = { binding() },
                heartbeatInfo = {
                    HeartbeatInfo(
                        hostname = deviceName(),
                        osVersion = "Android ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
                        agentVersion = BuildConfig.VERSION_NAME,
                        printerNames = listOfNotNull(binding()?.endpoint?.cloudName()),
                        deviceKey = deviceKey(),
                        device = deviceContext(),
                        deviceName = deviceName(),
                        capabilities = listOf(PRINT_CHECK_CAPABILITY),
                    )
                },
                scheduler = ExecutorSessionScheduler(Executors.newSingleThreadScheduledExecutor {
                    Thread(it, "agent-session").apply { isDaemon = true }
                }),
                log = { log.append(it) },
                onChange = { snap ->
                    lastSnapshot = snap
                    ui.post { for (l in listeners) l(snap) }
                },
                wake = RealtimeWakeChannel(controller, target, { buildAnonKey(target) }, OkHttpWsConnector(),
                    log = { log.append(it) }),
                // Um pedido novo vem aí: a impressora Bluetooth já começa a conectar.
                onWorkSignal = {
                    (binding()?.endpoint as? PrinterEndpoint.Bluetooth)?.let { BluetoothPrinting.client(app).preconnect(it) }
                },
                onCheckRequest = { checkId -> execute { answerCheck(controller, checkId) { session.isProcessing } } },
            )
            session
        }
    }

    /** Responde a um pedido de teste da impressora vindo da nuvem. */
    private fun answerCheck(controller: CloudAgentController, checkId: String, processing: () -> Boolean) {
        if (!PrintChecker.isCheckId(checkId)) return
        controller.sendEvent(AgentEvent.PRINT_CHECK_RECEIVED, JSONObject().put("checkId", checkId))
        val result = PrintChecker(
            binding = { binding() },
            bluetooth = { endpoint, probe -> BluetoothPrinting.client(app).check(endpoint, probe) },
            wifiProbe = { endpoint ->
                TcpRawClient(SystemDialer).probe(endpoint.target, TcpRawClient.Options(connectTimeoutMs = 2_000))
            },
            memory = printerStatusMemory,
            processing = processing,
            deviceContext = { deviceContext() },
            wifiRssi = { DeviceContextProbe.wifiRssi(app) },
        ).run(checkId)
        controller.sendEvent(AgentEvent.PRINT_CHECK_RESULT, result)
    }

    private fun currentSession(): AgentSession? = target()?.let { t -> synchronized(this) { sessions[t.key] } }

    fun addListener(listener: (SessionSnapshot) -> Unit) {
        listeners += listener
    }

    fun removeListener(listener: (SessionSnapshot) -> Unit) {
        listeners -= listener
    }

    /** O operador liga o recebimento: o serviço sobe e roda a sessão. */
    fun start() {
        desiredActive = true
        PrintAgentService.start(app)
    }

    /** O operador pausa: a sessão para e o serviço sai. */
    fun pause(reason: String) {
        desiredActive = false
        currentSession()?.stop(reason)
        PrintAgentService.stop(app)
    }

    /** Para as sessões de todos os alvos (troca de alvo ou novo registro). */
    fun stopAll(reason: String) {
        desiredActive = false
        synchronized(this) { sessions.values.toList() }.forEach { it.stop(reason) }
        PrintAgentService.stop(app)
    }

    /**
     * Roda a sessão do alvo atual quando há vínculo neste aparelho e o operador quer receber;
     * [onResult] recebe se há vínculo.
     */
    fun ensureSession(onResult: (hasGrant: Boolean) -> Unit) = execute {
        val target = target()
        val linked = target != null && controller(target).identity() != null
        if (linked && desiredActive) session(target!!).start()
        onResult(linked)
    }

    /** O serviço parou: a sessão para junto, e o pedido do operador fica como está. */
    fun onServiceStopped(reason: String) {
        currentSession()?.stop(reason)
    }

    fun pollNowIfRunning() {
        currentSession()?.pollNow()
    }

    fun acknowledgeUncertain() {
        currentSession()?.acknowledgeUncertain()
    }

    fun printerBusy(): Boolean = currentSession()?.isProcessing == true
}
