/*
 * Drives SettingsActivity for a linked phone. It covers the service toggle and its state line, and
 * renaming the place and device through a dialog, including a place whose point has a different
 * printer. It also covers the buttons that redo the printer, open the technical screen, copy
 * support info and print a test label. Cloud results are awaited because they update the result
 * text asynchronously.
 */
package app.velox.printagent.proto

import android.content.ClipboardManager
import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    private val world = AppWorld()

    @After fun close() = world.close()

    /**
     * Runs the activity through its full setup and returns it.
     */
    private fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    private fun SettingsActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun resumingStartsTheServiceAndTheStateLineFollows() {
        world.linkWithPrinter()
        val screen = settings()
        // Nothing runs yet, so the state reads paused.
        assertEquals("Recebimento pausado", screen.text(R.id.serviceState))
        screen.findViewById<Button>(R.id.btnServiceToggle).performClick()

        assertTrue(AgentRuntime.desiredActive)
        // The toggle only asks for the service. The intent is read from Robolectric's record and
        // started by hand.
        val intent = shadowOf(world.app).nextStartedService
        world.service(intent).startCommand(0, 1)
        // One second of looper time lets the state line and button text refresh.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1))
        assertEquals("Recebendo etiquetas", screen.text(R.id.serviceState))
        assertEquals("Pausar o recebimento de etiquetas", screen.text(R.id.btnServiceToggle))
    }

    @Test
    fun renamingSavesThePlaceAndDeviceInTheCloudAndAPrinterConflictAsksForAnotherName() {
        world.linkWithPrinter()
        val other = world.stubs.controller()
        // Another controller holds Salão with a printer on port 1, unlike this phone's binding.
        world.stubs.link(other, point = "Salão", b = world.stubs.binding.copy(endpoint = PrinterEndpoint.Tcp(Target("127.0.0.1", 1))))
        val screen = settings()

        screen.findViewById<Button>(R.id.btnRenameNames).performClick()
        // The dialog's first field is the place name and the second is the device name.
        val (local, device) = world.views(world.dialog().window!!.decorView).filterIsInstance<EditText>()
        local.setText("Bar")
        device.setText("Caixa 2")
        world.press("Renomear local e aparelho")
        world.waitFor { screen.text(R.id.settingsResult) == "Nomes salvos." }
        val agent = world.stubs.cloud.agent(world.controller.identity()!!.agentId)!!
        assertEquals("Bar", agent.point.name)
        assertEquals("Caixa 2", agent.deviceName)
        // AgentRuntime's cached point name follows the rename as well.
        assertEquals("Bar", AgentRuntime.pointName)

        screen.findViewById<Button>(R.id.btnRenameNames).performClick()
        // Renaming to Salão, whose printer differs, is refused, and a dialog asks for another
        // name.
        world.views(world.dialog().window!!.decorView).filterIsInstance<EditText>().first().setText("Salão")
        world.press("Renomear local e aparelho")
        world.waitFor { screen.text(R.id.settingsResult).startsWith("Dê outro nome a este local") }
        world.waitFor { org.robolectric.shadows.ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals(PointShareTexts.printerDiffersTitle("Salão"),
            world.dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // The cloud record keeps Bar.
        assertEquals("Bar", agent.point.name)
    }

    @Test
    fun redoPrinterTechnicalTestPrintAndCopySupport() {
        world.linkWithPrinter()
        val screen = settings()
        screen.findViewById<Button>(R.id.btnRedoPrinter).performClick()
        val redo = shadowOf(screen).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, redo.component!!.className)
        // The from extra set to redo-printer makes SetupActivity open on its printer step.
        assertEquals("redo-printer", redo.getStringExtra("from"))
        screen.findViewById<Button>(R.id.btnTechnical).performClick()
        assertEquals(TechnicalActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)

        screen.findViewById<Button>(R.id.btnCopySupport).performClick()
        world.waitFor { screen.text(R.id.settingsResult) == "Informações copiadas. Cole na conversa com o suporte." }
        val clip = (world.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The copied support text carries this agent's id.
        assertTrue(clip.getItemAt(0).text.contains(world.controller.identity()!!.agentId))

        screen.findViewById<Button>(R.id.btnTestPrint).performClick()
        // Confirms the test-label dialog, then waits for the stub to receive a connection.
        world.press("Etiqueta de teste")
        world.waitFor { world.stubs.printer.printed.isNotEmpty() }
    }
}
