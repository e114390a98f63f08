/*
 * Drives CloudActivity through its form and buttons. The enroll helper fills the anon key, email,
 * password and point name from world.stubs, then presses enroll. Results arrive asynchronously, so
 * most assertions wait on controller state or on the screen's texts. The tests cover a name
 * refused because another linked phone holds it, protocol confirmation by test label, the agent
 * toggle, polling on demand, forgetting and relinking the identity, and a local server address
 * refused before it reaches the cloud.
 */
package app.velox.printagent.proto

import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.view.View
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CloudActivityTest {
    private val world = AppWorld()

    @After fun close() = world.close()

    private fun cloud() = Robolectric.buildActivity(CloudActivity::class.java).setup().get()

    /**
     * Reads a view's text as a String, so tests can use startsWith, contains and equality on it.
     */
    private fun CloudActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Every field is set before the click, because the click is what sends the enrollment.
     */
    private fun CloudActivity.enroll(name: String) {
        findViewById<EditText>(R.id.anonKeyInput).setText(world.stubs.settings.anonKey)
        findViewById<EditText>(R.id.emailInput).setText(world.stubs.email)
        findViewById<EditText>(R.id.passwordInput).setText(world.stubs.password)
        findViewById<EditText>(R.id.pointNameInput).setText(name)
        findViewById<Button>(R.id.btnEnroll).performClick()
    }

    @Test
    fun aNameHeldByAPhoneInUseIsAnsweredAsNameInUse() {
        // A second controller is linked under the same point name, and its heartbeat marks that
        // phone as in use.
        val other = world.stubs.controller()
        world.stubs.link(other, point = "Cozinha")
        other.heartbeat(app.velox.printagent.proto.cloud.HeartbeatInfo("outro", "Android", "test"))
        val screen = cloud()
        screen.enroll("Cozinha")

        world.waitFor { screen.text(R.id.enrollResult).startsWith("FALHOU") }
        assertEquals("FALHOU: Já existe um local \"Cozinha\".", screen.text(R.id.enrollResult))
        // A refused enrollment leaves nothing behind: no identity and no pending enrollment.
        assertNull(world.controller.identity())
        assertFalse(world.controller.hasPendingEnrollment())
    }

    @Test
    fun confirmTogglePollNowAndTheTexts() {
        world.usePrinter()
        val screen = cloud()
        screen.enroll("Cozinha")
        world.waitFor { AgentRuntime.pointName == "Cozinha" }
        world.waitFor { screen.text(R.id.identityText).contains(world.controller.identity()!!.agentId) }
        // Until the protocol is confirmed, the printer line ends with the not-confirmed text.
        assertTrue(screen.text(R.id.printerText).endsWith("protocolo ainda não confirmado."))

        screen.findViewById<Button>(R.id.btnConfirm).performClick()
        world.press("Etiqueta de teste")
        world.press("A etiqueta saiu correta?")
        world.waitFor { screen.text(R.id.printerText).endsWith("— confirmado.") }
        // single() asserts that the confirm flow printed exactly one label, the ZPL test payload.
        assertArrayEquals(TestLabels.payload(PrintProtocol.ZPL), world.stubs.printer.printed.single().readBytes())

        // The toggle starts the agent and pauses it.
        AgentRuntime.pause("teste")
        // The agent is paused first, so the toggle starts unchecked and the first click is a
        // start.
        val toggle = screen.findViewById<CheckBox>(R.id.agentToggle)
        assertFalse(toggle.isChecked)
        // Recorded services are cleared so nextStartedService below is the start caused by this
        // click.
        shadowOf(world.app).clearStartedServices()
        toggle.performClick()
        assertTrue(AgentRuntime.desiredActive)
        assertEquals(PrintAgentService::class.java.name, shadowOf(world.app).nextStartedService.component!!.className)
        toggle.performClick()
        assertFalse(AgentRuntime.desiredActive)

        val zpl = "^XA^FDMolho^FS^XZ"
        world.stubs.cloud.queueLabel(world.controller.identity()!!.agentId, "ZPL", zpl)
        screen.findViewById<Button>(R.id.btnPoll).performClick()
        world.waitFor { screen.text(R.id.cloudStatus).startsWith("PROCESSED") }
        // Two prints in all: the confirm flow's test label and this queued ZPL label, which must
        // be the last one.
        world.waitFor { world.stubs.printer.printed.size == 2 }
        assertArrayEquals(zpl.toByteArray(), world.stubs.printer.printed.last().readBytes())
    }

    @Test
    fun forgetThenRelink() {
        world.linkWithPrinter()
        val screen = cloud()
        // While an identity exists the enroll form stays hidden; after forgetting is confirmed in
        // its dialog it shows again.
        world.waitFor { screen.findViewById<View>(R.id.enrollForm).visibility == View.GONE }
        screen.findViewById<Button>(R.id.btnForget).performClick()
        world.press("Esquecer identidade")
        world.waitFor { world.controller.identity() == null && screen.text(R.id.identityText).contains("não registrado") }
        world.waitFor { screen.findViewById<View>(R.id.enrollForm).visibility == View.VISIBLE }

        screen.enroll("Cozinha")
        world.waitFor { world.controller.identity() != null }
        world.waitFor { screen.findViewById<View>(R.id.enrollForm).visibility == View.GONE }
        screen.findViewById<Button>(R.id.btnRelink).performClick()
        // Relink shows the form at once, so it is asserted without waiting.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.enrollForm).visibility)
    }

    @Test
    fun aLocalAddressOutsideThePhonesNetworksIsRefused() {
        val screen = cloud()
        screen.findViewById<EditText>(R.id.localServerInput).setText("http://203.0.113.9:3000")
        screen.enroll("Cozinha")
        // The refusal is shown right after the click, and no agent was created under that name.
        assertEquals("O alvo Local só aceita localhost, 10.0.2.2, IP privado ou .local (recebido: 203.0.113.9).",
            screen.text(R.id.cloudStatus))
        assertTrue(world.stubs.cloud.agentsOf("Cozinha").isEmpty())
    }
}
