/*
 * Exercises HomeActivity's headline, action button and status widgets across agent and printer
 * states built through AppWorld, plus PrinterRecheckLoop on its own. Each test sets up link,
 * printer and agent first, then builds the screen and waits for the headline, which the screen
 * fills in asynchronously. The one action button's effect follows the headline: it starts the
 * agent, acknowledges an uncertain label, searches for the printer or opens setup.
 */
package app.velox.printagent.proto

import android.graphics.drawable.GradientDrawable
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeActivityTest {
    private val world = AppWorld()

    @After fun close() = world.close()

    private fun home() = Robolectric.buildActivity(HomeActivity::class.java).setup().get()

    private fun HomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Polls until the headline matches exactly, failing through waitFor if it never does.
     */
    private fun HomeActivity.waitHeadline(expected: String) = world.waitFor { text(R.id.headline) == expected }

    @Test
    fun receivingShowsReadyLinksAndTheLastLabel() {
        world.linkWithPrinter()
        world.startAgent()
        // The agent must be WAITING before the label is queued, because pollNowIfRunning only
        // polls a running agent.
        world.waitFor { AgentRuntime.lastSnapshot?.state?.name == "WAITING" }
        world.stubs.cloud.queueLabel(world.controller.identity()!!.agentId, "ZPL", "^XA^FDFeijão^FS^XZ")
        AgentRuntime.pollNowIfRunning()
        // lastCompletedAtMs becomes non-null once the label has been handed over, which the
        // last-sent line relies on.
        world.waitFor { world.controller.lastCompletedAtMs() != null }
        assertTrue(world.checkPrinter() is PrinterStatus.Reachable)

        val home = home()
        home.waitHeadline("Pronto para receber etiquetas")
        val card = home.findViewById<LinearLayout>(R.id.statusCard).background as GradientDrawable
        assertEquals(ContextCompat.getColor(home, R.color.vc_state_ok), card.color!!.defaultColor)
        assertEquals("ValidaChef e este celular: conectado. Este celular e a impressora: conectado.",
            home.findViewById<ConnectionDiagramView>(R.id.diagram).contentDescription)
        assertEquals("Impressora verificada agora\nConexão: ${ConnectionKind.WIFI.label}", home.text(R.id.printerLine))
        assertTrue(home.text(R.id.lastSent).startsWith("Última etiqueta enviada à impressora"))
        assertEquals("Cozinha", home.text(R.id.pointCardName))
    }

    @Test
    fun aLabelLeftMidSendByTheLastProcessIsUncertainUntilTheOperatorChecksThePrinter() {
        // The last process died while writing a label: its journal still says WRITING.
        java.io.File(world.app.filesDir, "journal-${world.target.key.hashCode().toUInt()}.jsonl").writeText(
            app.velox.printagent.proto.cloud.JournalEntry("job-antigo", app.velox.printagent.proto.cloud.JournalState.WRITING, 1L).toJson() + "\n")
        // The leftover journal is written before linking and starting, so the agent finds the
        // WRITING entry as it starts. Its file name must be built from the target key's hash as an
        // unsigned number.
        world.linkWithPrinter()
        world.checkPrinter()
        world.startAgent()

        val home = home()
        home.waitHeadline("Confira a impressora")
        assertEquals(HomeAction.ACK_UNCERTAIN.label, home.text(R.id.btnAction))
        // Acknowledging the uncertain label clears it, and the headline returns to ready.
        home.findViewById<Button>(R.id.btnAction).performClick()
        home.waitHeadline("Pronto para receber etiquetas")
    }

    @Test
    fun batteryBannerShowsOnBatteryUntilTheAppIsExempt() {
        world.linkWithPrinter()
        // The controller is kept so the activity lifecycle can be driven after the exemption is
        // set.
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val banner = controller.get().findViewById<android.view.View>(R.id.batteryBanner)
        world.waitFor { banner.visibility == android.view.View.VISIBLE }

        val power = world.app.getSystemService(android.os.PowerManager::class.java)
        shadowOf(power).setIgnoringBatteryOptimizations(world.app.packageName, true)
        // Cycling through pause, stop, start and resume makes the screen read the battery
        // exemption again before the banner hides.
        controller.pause().stop().start().resume()
        world.waitFor { banner.visibility == android.view.View.GONE }
    }

    @Test
    fun pausedOffersConnectWhichStartsTheAgent() {
        world.linkWithPrinter()
        val home = home()
        // The agent was never started, so the screen shows paused and the button offers to
        // connect.
        home.waitHeadline("Recebimento de etiquetas pausado")
        home.findViewById<Button>(R.id.btnAction).performClick()

        assertTrue(AgentRuntime.desiredActive)
        assertEquals(PrintAgentService::class.java.name, shadowOf(world.app).nextStartedService.component!!.className)
    }

    @Test
    fun printerThatDoesNotAnswerOffersLocate() {
        world.linkWithPrinter()
        // With the printer closed, the check cannot reach it and reports Unverified, which leads
        // to the locate headline.
        world.stubs.printer.close()
        world.startAgent()
        assertTrue(world.checkPrinter() is PrinterStatus.Unverified)

        val home = home()
        home.waitHeadline("Não foi possível localizar a impressora")
        home.findViewById<Button>(R.id.btnAction).performClick()
        assertEquals("Procurando a impressora…", home.text(R.id.actionResult))
    }

    @Test
    fun setupPrinterAndTheScreenButtonsOpenTheirScreens() {
        world.link()
        world.startAgent()
        // Clearing the settings preferences removes the destination, giving NoDestination.
        world.app.getSharedPreferences("settings", 0).edit().clear().commit()
        assertEquals(PrinterStatus.NoDestination, world.checkPrinter())
        val home = home()
        home.waitHeadline("Configure a sua impressora")
        home.findViewById<Button>(R.id.btnAction).performClick()
        val setup = shadowOf(home).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, setup.component!!.className)
        // Setup is opened with the "from" extra set to redo-printer.
        assertEquals("redo-printer", setup.getStringExtra("from"))

        home.findViewById<Button>(R.id.btnHistory).performClick()
        assertEquals(HistoryActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
        home.findViewById<Button>(R.id.btnSettings).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun testPrintButtonSendsTheTestLabelToThePrinter() {
        world.linkWithPrinter()
        val home = home()
        home.waitHeadline("Recebimento de etiquetas pausado")
        home.findViewById<Button>(R.id.btnHomeTestPrint).performClick()
        world.press("Etiqueta de teste")
        world.press("A etiqueta saiu correta?")

        world.waitFor { world.stubs.printer.printed.isNotEmpty() }
        assertArrayEquals(TestLabels.payload(PrintProtocol.ZPL), world.stubs.printer.printed.single().readBytes())
        world.waitFor { home.text(R.id.actionResult) == "Impressora confirmada. Tudo pronto para receber etiquetas." }
    }

    @Test
    fun theRecheckLoopRestartedDuringACheckRunsOneTickChainThatStopEnds() {
        // schedule records each armed tick and returns a Cancellable that removes it. On its first
        // run, check stops and restarts the loop from inside the tick.
        val armed = ArrayList<() -> Unit>()
        lateinit var loop: PrinterRecheckLoop
        var restart = true
        loop = PrinterRecheckLoop(
            schedule = { _, tick -> armed += tick; app.velox.printagent.proto.cloud.Cancellable { armed -= tick } },
            busy = { false },
            check = { if (restart) { restart = false; loop.stop(); loop.start() } },
        )
        loop.start()
        // Runs the first tick. The restart inside it must leave exactly one tick armed, not two
        // chains.
        armed.removeAt(0)()
        assertEquals(1, armed.size)
        // stop must cancel that single remaining tick.
        loop.stop()
        assertEquals(0, armed.size)
    }
}
