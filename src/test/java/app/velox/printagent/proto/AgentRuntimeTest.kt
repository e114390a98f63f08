/*
 * Tests the agent runtime end to end under Robolectric against AppWorld's stub cloud and printer:
 * linking from the Cloud screen, running the service until a queued label reaches the printer,
 * pausing from Settings, and keeping an enrolled identity across a new controller. The tests start
 * services themselves from the intents the runtime records, because Robolectric only records them.
 * Home's headline is used as the summary of the runtime's state.
 */
package app.velox.printagent.proto

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import app.velox.printagent.proto.cloud.CloudAgentController
import app.velox.printagent.proto.cloud.InMemoryJobJournal
import app.velox.printagent.proto.cloud.SharedPrefsCloudSettings
import app.velox.printagent.proto.cloud.SharedPrefsSecretStore
import app.velox.printagent.proto.cloud.TcpRawSender
import app.velox.printagent.proto.cloud.UrlConnectionTransport
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgentRuntimeTest {
    private val world = AppWorld()

    @After fun close() = world.close()

    /**
     * Builds a new Home each time, so the headline reflects the current state, and waits until it
     * has text.
     */
    private fun homeHeadline(): String {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        val headline = home.findViewById<TextView>(R.id.headline)
        world.waitFor { headline.text.isNotEmpty() }
        return headline.text.toString()
    }

    @Test
    fun linkingOnTheCloudScreenOfALocalBuildShowsLinkedOnHome() {
        // AppWorld selects the local target but stores no anon key, and Home reports that as
        // missing configuration.
        assertEquals("Aplicativo sem configuração do ValidaChef", homeHeadline())
        val cloud = Robolectric.buildActivity(CloudActivity::class.java).setup().get()
        cloud.findViewById<RadioButton>(R.id.targetLocal).isChecked = true
        cloud.findViewById<EditText>(R.id.anonKeyInput).setText(world.stubs.settings.anonKey)
        cloud.findViewById<EditText>(R.id.emailInput).setText(world.stubs.email)
        cloud.findViewById<EditText>(R.id.passwordInput).setText(world.stubs.password)
        cloud.findViewById<EditText>(R.id.pointNameInput).setText("Cozinha")

        cloud.findViewById<Button>(R.id.btnEnroll).performClick()
        // The point name is set once enrollment has finished, so it is used as the signal to go
        // on.
        world.waitFor { AgentRuntime.pointName == "Cozinha" }

        assertNotNull(world.controller.identity())
        // Linked but never started reads as paused.
        assertEquals("Recebimento de etiquetas pausado", homeHeadline())
    }

    @Test
    fun startingTheAgentRunsTheServiceAndPrintsAQueuedLabel() {
        world.linkWithPrinter()
        AgentRuntime.start()
        // start() only asks for the service; the test takes the recorded intent and runs the
        // service's start command itself.
        val started = shadowOf(world.app).nextStartedService
        assertEquals(PrintAgentService::class.java.name, started.component!!.className)
        world.service(started).startCommand(0, 1)
        // The label is queued only once the session is waiting, so the poll below reaches a
        // running agent.
        world.waitFor { AgentRuntime.lastSnapshot?.state?.name == "WAITING" }

        val zpl = "^XA^FDPão de queijo^FS^XZ"
        world.stubs.cloud.queueLabel(world.controller.identity()!!.agentId, "ZPL", zpl)
        AgentRuntime.pollNowIfRunning()

        world.waitFor { world.stubs.printer.printed.isNotEmpty() }
        // The printer must get one connection whose bytes equal the label's UTF-8 encoding,
        // including the non-ASCII character.
        assertArrayEquals(zpl.toByteArray(), world.stubs.printer.printed.single().readBytes())
        assertEquals(true, PrintAgentService.running)
    }

    @Test
    fun pausingFromSettingsStopsTheServiceAndHomeSaysPaused() {
        world.linkWithPrinter()
        val service = world.startAgent()

        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<Button>(R.id.btnServiceToggle).performClick()
        world.press("Pausar o recebimento de etiquetas?")

        // Robolectric only records the stop request, so the test destroys the service itself
        // before reading Home.
        assertEquals(PrintAgentService::class.java.name, shadowOf(world.app).nextStoppedService.component!!.className)
        service.destroy()
        assertEquals("Recebimento de etiquetas pausado", homeHeadline())
    }

    @Test
    fun enrolledIdentityOutlivesTheProcess() {
        world.linkWithPrinter()
        val agentId = world.controller.identity()!!.agentId

        // A new process: fresh stores over the same private storage.
        val fresh = CloudAgentController(world.target, UrlConnectionTransport(), SharedPrefsSecretStore(world.app),
            SharedPrefsCloudSettings(world.app), InMemoryJobJournal(), TcpRawSender(), "test")

        // A new controller over the same private preferences must find the same agent and a
        // confirmed binding.
        assertEquals(agentId, fresh.identity()?.agentId)
        assertNotNull(fresh.confirmedBinding())
        fresh.forget()
        // forget() on the new controller clears the shared storage, so the runtime's controller
        // sees no identity either.
        assertNull(world.controller.identity())
    }
}
