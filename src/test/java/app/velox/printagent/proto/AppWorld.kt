package app.velox.printagent.proto

import android.content.Context
import android.os.Looper
import app.velox.printagent.proto.cloud.ActionOutcome
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app under Robolectric, with its Cloud choice pointed at a fresh [StubWorld]. */
class AppWorld : java.io.Closeable {
    val stubs = StubWorld()
    val app = RuntimeEnvironment.getApplication()

    init {
        app.getSharedPreferences("cloud_ui", Context.MODE_PRIVATE).edit()
            .putString("target", "local").putString("localServer", stubs.cloud.url)
            .putString("localSupabase", stubs.cloud.url)
            // Home's one-time prompts were already answered.
            .putBoolean("askedNotifications", true).putBoolean("askedBatteryExemption", true).commit()
    }

    val target get() = AgentRuntime.target()!!
    val controller get() = AgentRuntime.controller(target)

    /** Links this phone through the runtime's controller. */
    fun link() {
        assertTrue(controller.enroll(stubs.email, stubs.password, stubs.settings.anonKey, "Cozinha") is ActionOutcome.Ok)
        AgentRuntime.pointName = "Cozinha"
    }

    /** Makes the printer stand-in this phone's printer, without confirming it. */
    fun usePrinter() = DestinationStore(app).saveManual("127.0.0.1", stubs.printer.rawPort.toString(), PrintProtocol.ZPL, false)

    /** Links this phone and confirms the printer stand-in as its printer. */
    fun linkWithPrinter() {
        usePrinter()
        link()
        assertTrue(controller.confirmProtocol(AgentRuntime.binding()!!) is ActionOutcome.Ok)
    }

    private val services = ArrayList<org.robolectric.android.controller.ServiceController<PrintAgentService>>()

    /** Creates the service as the system would for [intent]; it is destroyed when the test ends. */
    fun service(intent: android.content.Intent?) =
        org.robolectric.Robolectric.buildService(PrintAgentService::class.java, intent).create().also { services += it }

    /** Starts the agent as the app does and runs the service that it asks for. */
    fun startAgent() = AgentRuntime.start().let { service(shadowOf(app).nextStartedService).startCommand(0, 1) }

    /** A fresh printer check, past the monitor's throttle. */
    fun checkPrinter(timeoutMs: Long = 10_000): PrinterStatus {
        PrinterMonitor.check(app, "teste", force = true)
        waitFor(timeoutMs) { PrinterMonitor.status != PrinterStatus.Checking }
        return PrinterMonitor.status
    }

    /** [root] and every view below it. */
    fun views(root: android.view.View): List<android.view.View> = listOf(root) +
        ((root as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } }.orEmpty())

    /** The newest dialog, once it shows. */
    fun dialog(): androidx.appcompat.app.AlertDialog {
        waitFor { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        return org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
    }

    /** The newest dialog, once it shows with [title]. */
    fun dialog(title: String, timeoutMs: Long = 10_000): androidx.appcompat.app.AlertDialog {
        waitFor(timeoutMs) {
            val d = org.robolectric.shadows.ShadowDialog.getLatestDialog() as? androidx.appcompat.app.AlertDialog
            d?.isShowing == true && d.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)?.text == title
        }
        return dialog()
    }

    /** Presses [which] on the newest dialog whose title is [title]. */
    fun press(title: String, which: Int = android.content.DialogInterface.BUTTON_POSITIVE, timeoutMs: Long = 10_000) {
        dialog(title, timeoutMs).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Taps the button labelled [label] inside the newest dialog whose title is [title]. */
    fun tap(title: String, label: String) {
        views(dialog(title).window!!.decorView).filterIsInstance<android.widget.Button>()
            .first { it.text.toString() == label }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Saves the stub's anon key with the Cloud choice, as the Cloud screen does. */
    fun saveAnonKey() = app.getSharedPreferences("cloud_ui", Context.MODE_PRIVATE).edit()
        .putString("anonKey", stubs.settings.anonKey).commit()

    /** Opens Setup as [intent] asks and signs in on its account step. */
    fun logInThroughSetup(
        intent: android.content.Intent?, email: String = stubs.email, password: String = stubs.password, point: String = "Cozinha",
    ): SetupActivity {
        val setup = org.robolectric.Robolectric.buildActivity(SetupActivity::class.java, intent).setup().get()
        waitFor { setup.findViewById<android.widget.TextView>(R.id.stepCounter).text.toString() == "Passo 1 de 3" }
        setup.findViewById<android.widget.EditText>(R.id.loginEmail).setText(email)
        setup.findViewById<android.widget.EditText>(R.id.loginPassword).setText(password)
        setup.findViewById<android.widget.EditText>(R.id.loginPointName).setText(point)
        setup.findViewById<android.widget.Button>(R.id.btnPrimary).performClick()
        return setup
    }

    /** Runs the main looper until [done] holds, while background work goes on. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val until = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < until) { "timed out" }
            Thread.sleep(20)
        }
    }

    override fun close() {
        services.forEach { runCatching { it.destroy() } }
        AgentRuntime.stopAll("fim do teste")
        // The stopped sessions' last snapshots reach this test's screens, not the next test's.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
        stubs.close()
    }
}
