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
            .putString("localSupabase", stubs.cloud.url).commit()
    }

    val target get() = AgentRuntime.target()!!
    val controller get() = AgentRuntime.controller(target)

    /** Links this phone through the runtime's controller and makes the printer stand-in its printer. */
    fun linkWithPrinter() {
        DestinationStore(app).saveManual("127.0.0.1", stubs.printer.rawPort.toString(), PrintProtocol.ZPL, false)
        assertTrue(controller.enroll(stubs.email, stubs.password, stubs.settings.anonKey, "Cozinha") is ActionOutcome.Ok)
        assertTrue(controller.confirmProtocol(AgentRuntime.binding()!!) is ActionOutcome.Ok)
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
        AgentRuntime.stopAll("fim do teste")
        stubs.close()
    }
}
