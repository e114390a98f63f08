/*
 * Keeps the print agent running as a foreground service for as long as the runtime needs it.
 * onStartCommand promotes the service to the foreground at once. On the first start it subscribes
 * to runtime snapshots and printer status, registers network callbacks and a power receiver, and
 * evaluates the wake lock. Each snapshot goes through onSnapshot, which refreshes the ongoing
 * notification, posts alerts, triggers printer checks and schedules a stop or a session retry. All
 * delayed work runs on one main-looper Handler, and the companion flag running guards both the
 * one-time setup and the teardown in onDestroy.
 */
package app.velox.printagent.proto

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.PowerManager

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

import app.velox.printagent.proto.cloud.SessionSnapshot

/**
 * Foreground service that keeps the print agent process in front.
 *
 * The print behaviour itself lives in [AgentRuntime]; the service observes its
 * snapshots, shows the ongoing and alert notifications, reacts to network and
 * power changes, and holds a CPU wake lock when [ServicePolicy] allows it.
 */
class PrintAgentService : Service() {

    /**
     * Every delayed task (network debounce, printer recheck, session retry) is posted here, and
     * onDestroy removes each one by its Runnable instance.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Holds only the callbacks that registered successfully, so onDestroy unregisters exactly
     * those; it stays empty if the first registration threw.
     */
    private val networkCallbacks = mutableListOf<ConnectivityManager.NetworkCallback>()
    /**
     * Null whenever no lock is held: updateWakeLock assigns a new lock when it acquires, and
     * releaseWakeLock clears the field.
     */
    private var wakeLock: PowerManager.WakeLock? = null
    /**
     * Compared with != against each new text so an identical ongoing notification is not reposted
     * for every snapshot.
     */
    private var lastOngoing: OngoingText? = null
    /**
     * The previous snapshot, which the AlertTracker compares with the current one; it is null
     * until the first snapshot arrives.
     */
    private var lastSnapshot: SessionSnapshot? = null
    // Network changes are coalesced behind a 3 s delay, then the runtime polls
    // and the printer is re-checked. Pending posts are removed in onDestroy.
    private val onNetworkChanged = Runnable {
        // Guards a post that fires after running has turned false.
        if (running) networkChanged()
    }
    /**
     * Fed by onSnapshot with each consecutive pair of snapshots; a null result means no alert is
     * shown.
     */
    private val alerts = AlertTracker()

    // Listeners as properties so onDestroy removes the exact instances that were
    // added.
    private val snapshotListener: (SessionSnapshot) -> Unit = { snap -> onSnapshot(snap) }
    /**
     * Kept as a property so removeCallbacks can match the exact pending post.
     */
    private val printerRecheck = Runnable {
        PrinterMonitor.check(this, "reconferência automática")
    }
    /**
     * Every status first cancels any queued recheck, so at most one is pending, and any status
     * outside the three listed leaves none.
     */
    private val printerListener: (PrinterStatus) -> Unit = { status ->
        ui.removeCallbacks(printerRecheck)
        // When the printer could not be reached or verified, check again a
        // minute later while the service is running.
        if (running &&
            (status is PrinterStatus.BluetoothUnavailable ||
                status is PrinterStatus.NotFound ||
                status is PrinterStatus.Unverified)
        ) {
            // Example: NotFound at t=0 queues a check at t=60 s; if a later status is again one of
            // these three, the one-minute delay starts over.
            ui.postDelayed(printerRecheck, 60_000L)
        }
    }

    // Power and device-idle changes re-evaluate the wake lock — see
    // [ServicePolicy].
    private val powerReceiver = object : BroadcastReceiver() {
        // The intent's contents are ignored; the decision reads the current charging and
        // battery-exemption state.
        override fun onReceive(context: Context, intent: Intent) = updateWakeLock()
    }

    override fun onCreate() {
        super.onCreate()
        // The channels must exist before onStartCommand posts the ongoing notification through
        // startForeground.
        createChannels()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The pause intent comes from the notification action, which ongoing() builds with
        // PendingIntent.getService.
        if (intent?.action == ACTION_PAUSE) {
            AttemptLog(this).append("SERVIÇO | pausado pelo operador (notificação)")
            AgentRuntime.pause("Serviço pausado pelo operador")
            // stopSelf leads to onDestroy, which tears down only if running is true.
            stopSelf()
            // Paused on purpose: the system should not recreate the service.
            return START_NOT_STICKY
        }
        // Become a foreground service immediately, before any asynchronous work.
        ServiceCompat.startForeground(
            this,
            ONGOING_ID,
            ongoing(ServiceNotifications.ongoing(AgentRuntime.lastSnapshot)),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
            } else {
                // The type argument only applies from Android Q; older versions get 0.
                0
            },
        )
        // Once per start: the observation loops and receivers below.
        if (!running) {
            // Set before the registrations below so a status delivered during setup already sees
            // running as true, which printerListener needs to queue rechecks.
            running = true
            // A null intent marks a sticky restart by the system rather than a start through
            // start().
            AttemptLog(this).append(
                if (intent == null) {
                    "SERVIÇO | retomado pelo Android depois de o processo ser encerrado"
                } else {
                    "SERVIÇO | iniciado"
                },
            )
            AgentRuntime.addListener(snapshotListener)
            PrinterMonitor.addListener(printerListener)
            registerNetwork()
            ContextCompat.registerReceiver(
                this,
                powerReceiver,
                IntentFilter().apply {
                    addAction(Intent.ACTION_POWER_CONNECTED)
                    addAction(Intent.ACTION_POWER_DISCONNECTED)
                    addAction(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)
                },
                ContextCompat.RECEIVER_NOT_EXPORTED,
            )
            // Evaluated once here; after that only powerReceiver broadcasts trigger a
            // re-evaluation.
            updateWakeLock()
            // The resulting status reaches printerListener, which is registered just above.
            PrinterMonitor.check(this, "serviço iniciado")
        }
        // Without a session on this device the service stops itself.
        AgentRuntime.ensureSession { hasGrant ->
            if (!hasGrant) ui.post {
                // Runs on every start command, not only the first; the log line and stopSelf are
                // posted to the main handler rather than run inside the callback.
                AttemptLog(this).append("SERVIÇO | sem vínculo neste aparelho; serviço encerrado")
                stopSelf()
            }
        }
        // START_STICKY: the system recreates the service after process death
        // and calls onStartCommand with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        // Teardown runs only if the setup in onStartCommand ran, so a second destroy or a destroy
        // before setup does nothing.
        if (running) {
            running = false
            AgentRuntime.removeListener(snapshotListener)
            PrinterMonitor.removeListener(printerListener)
            ui.removeCallbacks(printerRecheck)
            networkCallbacks.forEach {
                // Each unregister is wrapped on its own, so one failure does not skip the rest.
                runCatching {
                    (getSystemService(ConnectivityManager::class.java))
                        .unregisterNetworkCallback(it)
                }
            }
            networkCallbacks.clear()
            // runCatching absorbs the IllegalArgumentException thrown when a receiver is not
            // registered.
            runCatching { unregisterReceiver(powerReceiver) }
            ui.removeCallbacks(onNetworkChanged)
            ui.removeCallbacks(retryNotEnabled)
            releaseWakeLock()
            AttemptLog(this).append("SERVIÇO | parado")
            // The runtime is told only after every listener and callback of this service has been
            // removed.
            AgentRuntime.onServiceStopped("Serviço de impressão parado")
        }
        super.onDestroy()
    }

    private fun onSnapshot(snap: SessionSnapshot) {
        // The alert is computed before lastSnapshot is overwritten; swapping these two lines would
        // compare each snapshot with itself.
        val alert = alerts.next(lastSnapshot, snap)
        lastSnapshot = snap
        val text = ServiceNotifications.ongoing(snap)
        if (text != lastOngoing) {
            lastOngoing = text
            notifySafe(ONGOING_ID, ongoing(text))
        }
        alert?.let {
            AttemptLog(this).append("SERVIÇO | alerta: ${it.title}")
            notifySafe(ALERT_ID, alertNotification(it))
        }
        // Labels that were not delivered trigger a printer re-check.
        if ((snap.lastReport?.notDelivered ?: 0) > 0) {
            PrinterMonitor.check(this, "falha de envio")
        }
        // States that need the operator: once the runtime has stopped, the
        // service stops itself.
        if (ServicePolicy.needsOperator(snap.state) && !snap.running) stopSelf()
        // Temporary denial: retry the session after the policy's delay.
        val retryMs = ServicePolicy.retryLaterMs(snap.state) ?: return
        if (!snap.running) {
            ui.removeCallbacks(retryNotEnabled)
            ui.postDelayed(retryNotEnabled, retryMs)
        }
    }

    // Retries the session after a temporary denial.
    private val retryNotEnabled = Runnable {
        // Rechecked because the retry may fire after the service has stopped.
        if (running) {
            AttemptLog(this)
                .append("SERVIÇO | nova tentativa: a impressão pelo celular estava não liberada")
            // The grant result is ignored here, unlike in onStartCommand, so this retry never
            // stops the service.
            AgentRuntime.ensureSession { }
        }
    }

    private fun openApp(): PendingIntent {
        // CLEAR_TOP brings an existing HomeActivity forward instead of stacking a new one.
        val open = Intent(this, HomeActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 0 with FLAG_UPDATE_CURRENT makes both notifications share one
        // PendingIntent, which is updated in place; FLAG_IMMUTABLE is required from Android 12.
        return PendingIntent.getActivity(
            this,
            0,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }

    private fun ongoing(t: OngoingText): Notification {
        // The explicit service intent carries ACTION_PAUSE, which is what separates it from the
        // plain start intent sent by start().
        val pause = PendingIntent.getService(
            this,
            ONGOING_ID,
            Intent(this, PrintAgentService::class.java).setAction(ACTION_PAUSE),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // setOnlyAlertOnce and setSilent keep the frequent text updates quiet;
        // FOREGROUND_SERVICE_IMMEDIATE shows the notification without the delay Android 12 may
        // apply.
        return NotificationCompat.Builder(this, CHANNEL_SERVICE)
            .setSmallIcon(R.drawable.ic_stat_print)
            .setColor(ContextCompat.getColor(this, R.color.vc_teal_ink))
            .setContentTitle(t.title)
            .setContentText(t.text)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(openApp())
            .addAction(0, "Pausar", pause)
            .build()
    }

    /**
     * Always posted under ALERT_ID, so a new alert replaces the previous one, and auto-cancel
     * removes it when tapped.
     */
    private fun alertNotification(a: AlertKind): Notification =
        NotificationCompat.Builder(this, CHANNEL_ALERTS)
            .setSmallIcon(R.drawable.ic_stat_print)
            .setColor(ContextCompat.getColor(this, R.color.vc_state_warn))
            .setContentTitle(a.title)
            .setContentText(a.text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(a.text))
            .setAutoCancel(true)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(openApp())
            .build()

    private fun notifySafe(id: Int, n: Notification) {
        try {
            // From Android 13 this can throw when the notification permission is denied.
            NotificationManagerCompat.from(this).notify(id, n)
        } catch (_: SecurityException) {
            // Notification permission missing; nothing is shown.
        }
    }

    private fun createChannels() {
        // Notification channels exist only from API 26; on older versions the builders' channel
        // IDs are ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = getSystemService(NotificationManager::class.java)
        // LOW importance keeps the ongoing notification from making a sound.
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_SERVICE,
                "Serviço de impressão",
                NotificationManager.IMPORTANCE_LOW,
            ).apply {
                description = "Mostra que o ValidaChef Print está recebendo etiquetas."
                setShowBadge(false)
            },
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ALERTS,
                "Avisos de impressão",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply { description = "Quando a impressão para ou precisa de atenção." },
        )
    }

    private fun registerNetwork() {
        val cm = getSystemService(ConnectivityManager::class.java)
        // A single runCatching wraps both registrations, so if the first one throws, the second is
        // never attempted.
        runCatching {
            // Changes of the default network.
            val general = networkCallback()
            cm.registerDefaultNetworkCallback(general)
            networkCallbacks += general
            // Wi‑Fi links in general, including those without internet access.
            val addressable = networkCallback()
            // Wi-Fi networks match whether or not they offer internet, so a local-only link to a
            // printer still produces events.
            val physicalLink = NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.registerNetworkCallback(physicalLink, addressable)
            networkCallbacks += addressable
        }
        // Registration failures are ignored.
    }

    // Every available/lost event re-arms the debounced network handler.
    private fun networkCallback() = object : ConnectivityManager.NetworkCallback() {
        // Registration itself delivers onAvailable for a network that is already up, so startup
        // normally schedules one networkChanged about 3 s later.
        override fun onAvailable(network: Network) = schedule()
        override fun onLost(network: Network) = schedule()

        private fun schedule() {
            ui.removeCallbacks(onNetworkChanged)
            // Example: Wi-Fi lost at t=0 and another network available at t=1 s; the second event
            // cancels the first post, and networkChanged runs once, at t=4 s.
            ui.postDelayed(onNetworkChanged, 3_000L)
        }
    }

    private fun networkChanged() {
        // Checked again so a call made after stop does no work.
        if (!running) return
        AttemptLog(this).append(
            "SERVIÇO | rede mudou (${NetworkSupport.brief(this)}); buscando agora e conferindo a impressora",
        )
        AgentRuntime.pollNowIfRunning()
        PrinterMonitor.check(this, "rede mudou", true, false)
    }

    // --- CPU wake lock only while serving (policy in ServicePolicy) ---------

    private fun charging(): Boolean {
        val bm = getSystemService(BatteryManager::class.java)
        // Reads the battery's current charging state at the moment of the call.
        return bm.isCharging
    }

    private fun batteryExempt(): Boolean {
        val pm = getSystemService(PowerManager::class.java)
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    private fun updateWakeLock() {
        val battery = batteryExempt()
        // The decision is delegated to ServicePolicy; this method only acquires or releases the
        // lock to match it.
        if (ServicePolicy.holdWakeLock(running, charging(), battery)) {
            // A lock is created only when none is held, so repeated broadcasts do not create extra
            // locks.
            if (wakeLock?.isHeld != true) {
                val pm = getSystemService(PowerManager::class.java)
                wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    "ValidaChefPrint:service",
                ).apply { setReferenceCounted(false) }.also { it.acquire() }
                AttemptLog(this).append(
                    if (charging()) {
                        "SERVIÇO | na tomada: CPU mantida ativa para não atrasar as etiquetas"
                    } else {
                        "SERVIÇO | na bateria, com o app liberado da otimização: " +
                            "CPU mantida ativa para não atrasar as etiquetas"
                    },
                )
            }
        } else if (wakeLock?.isHeld == true) {
            // Released only when the policy refuses and a lock is actually held, so the log line
            // appears once per transition.
            releaseWakeLock()
            AttemptLog(this).append(
                "SERVIÇO | na bateria: o Android pode atrasar as buscas com a tela apagada",
            )
        }
    }

    private fun releaseWakeLock() {
        // The field is cleared even if release throws.
        runCatching { if (wakeLock?.isHeld == true) wakeLock?.release() }
        wakeLock = null
    }

    /**
     * Started only; binding is not supported.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        // Whether the service is currently active in this process.
        @Volatile
        var running = false
            private set

        private const val CHANNEL_SERVICE = "print_service"
        private const val CHANNEL_ALERTS = "print_alerts"
        private const val ONGOING_ID = 1
        private const val ALERT_ID = 2

        // Sent by the notification's pause button.
        const val ACTION_PAUSE = "app.velox.printagent.proto.action.PAUSE"

        /**
         * startForegroundService obliges the service to call startForeground soon, which
         * onStartCommand does before any other work.
         */
        fun start(context: Context): Boolean = try {
            ContextCompat.startForegroundService(
                context,
                Intent(context, PrintAgentService::class.java),
            )
            true
        } catch (e: Exception) {
            // The system may refuse the start; log it and report failure.
            AttemptLog(context).append(
                "SERVIÇO | o Android recusou iniciar o serviço agora " +
                    "(${e.javaClass.simpleName}); abra o aplicativo para retomar",
            )
            false
        }

        fun stop(context: Context) {
            // This ends in onDestroy without passing through ACTION_PAUSE, so no pause is logged
            // and the runtime is not paused.
            context.stopService(Intent(context, PrintAgentService::class.java))
        }
    }
}
