/*
 * Walks SetupActivity's three steps against the stub world. The cases are: login with and without
 * a saved anon key; choosing a printer by typed address or by paired Bluetooth device; a Bluetooth
 * search that overlaps an earlier discovery; the test print and its confirmation; and reopening on
 * the printer step. Steps are recognised by the step-counter text, which tests wait on because
 * each step completes asynchronously.
 */
package app.velox.printagent.proto

import android.content.Intent
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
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
class SetupActivityTest {
    private val world = AppWorld()

    @After fun close() = world.close()

    /**
     * Launches setup with an optional from extra; null leaves the extra out.
     */
    private fun open(from: String? = null): SetupActivity {
        val intent = Intent(world.app, SetupActivity::class.java).apply { from?.let { putExtra("from", it) } }
        return Robolectric.buildActivity(SetupActivity::class.java, intent).setup().get()
    }

    private fun SetupActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Waits until the counter reads step n of 3.
     */
    private fun SetupActivity.waitStep(n: Int) = world.waitFor { text(R.id.stepCounter) == "Passo $n de 3" }

    @Test
    fun withoutASavedAnonKeyTheAccountStepSaysSoAndSendsNothing() {
        // Login runs with no anon key saved.
        val setup = world.logInThroughSetup(Intent(world.app, SetupActivity::class.java))

        // The failure message carries the missing-key reason, nothing is enrolled, and no identity
        // is stored.
        assertEquals(SetupMessages.loginFailure("Chave pública do Supabase ausente."), setup.text(R.id.stepResult))
        assertTrue(world.stubs.cloud.agentsOf("Cozinha").isEmpty())
        assertNull(world.controller.identity())
    }

    @Test
    fun homeTakesAnUnlinkedPhoneToSetupWhoseAccountStepLinksIt() {
        world.saveAnonKey()
        // A phone of the same name in another point does not make this one's name taken.
        world.stubs.link(world.stubs.controller(deviceName = AgentRuntime.deviceName()), "Bar")
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        // An unlinked HomeActivity finishes, and the intent it started is reused to open setup.
        world.waitFor { home.isFinishing }
        val setup = world.logInThroughSetup(shadowOf(home).nextStartedActivity)

        setup.waitStep(2)
        assertEquals("Conta conectada.", setup.text(R.id.stepResult))
        // No conflict dialog was shown.
        assertNull(org.robolectric.shadows.ShadowDialog.getLatestDialog())
        assertEquals(world.controller.identity()!!.agentId, world.stubs.cloud.agentsOf("Cozinha").single().id)
        // A second Home for the now-linked phone stays open and shows the point card.
        val linked = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        world.waitFor { linked.findViewById<TextView>(R.id.headline).text.isNotEmpty() }
        assertEquals("Cozinha", linked.findViewById<TextView>(R.id.pointCardName).text.toString())
        assertFalse(linked.isFinishing)
    }

    @Test
    fun typedHostAndPortIsCheckedStoredAndLeadsToTheTestStep() {
        world.link()
        val setup = open()
        setup.waitStep(2)
        // Opens the address dialog from the tertiary button, fills its single field and confirms.
        fun type(address: String) {
            setup.findViewById<Button>(R.id.btnTertiary).performClick()
            world.views(world.dialog().window!!.decorView).filterIsInstance<EditText>().single().setText(address)
            world.press("Endereço da impressora")
        }
        // A URL with a scheme is refused with a hint.
        type("http://127.0.0.1:${world.stubs.printer.rawPort}")
        assertEquals("Informe só o IP ou hostname (sem http://, caminho ou espaços).", setup.text(R.id.stepResult))
        // Host:port is accepted: the printer is found and stored as the target, and step 3
        // follows.
        type("127.0.0.1:${world.stubs.printer.rawPort}")

        setup.waitStep(3)
        assertEquals("Impressora encontrada.", setup.text(R.id.stepResult))
        assertEquals(Target("127.0.0.1", world.stubs.printer.rawPort), DestinationStore(world.app).target())
    }

    @Test
    fun aPairedBluetoothPrinterIsChosenAndLeadsToTheTestStep() {
        val bt = BluetoothWorld(world)
        world.link()
        val setup = open()
        setup.waitStep(2)
        setup.findViewById<Button>(R.id.btnSecondary).performClick()
        // The secondary button lists paired devices, and the first item must be
        // BluetoothCandidates' label for the device.
        val list = world.dialog().listView
        assertEquals(BluetoothCandidates.label(BluetoothSupport.info(bt.device)), list.adapter.getItem(0))
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)

        setup.waitStep(3)
        assertEquals("Impressora conectada.", setup.text(R.id.stepResult))
        // The Bluetooth endpoint is stored and marked as the destination in use.
        assertEquals(bt.endpoint, DestinationStore(world.app).bluetoothEndpoint())
        assertTrue(DestinationStore(world.app).isBluetooth)
    }

    @Test
    fun aSearchStartedWhileADiscoveryRunsWaitsForItsOwnDiscoveryToFinish() {
        val bt = BluetoothWorld(world)
        world.link()
        val setup = open()
        setup.waitStep(2)
        setup.findViewById<Button>(R.id.btnSecondary).performClick()
        // The first list is dismissed and a discovery is started outside setup, so the next search
        // has one to cancel.
        world.dialog().dismiss()
        bt.adapter.startDiscovery()
        setup.findViewById<Button>(R.id.btnSecondary).performClick()
        // Broadcasts the action with the device extra and idles the main looper, so receivers run
        // before the next broadcast.
        fun send(action: String) {
            world.app.sendBroadcast(Intent(action).putExtra(android.bluetooth.BluetoothDevice.EXTRA_DEVICE, bt.device))
            shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        // The finish of the discovery that the search cancelled comes before its own start.
        send(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        send(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_STARTED)
        send(android.bluetooth.BluetoothDevice.ACTION_FOUND)
        // Only this finish, which follows the search's own start, may end the search and show the
        // found device.
        send(android.bluetooth.BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        val list = world.dialog("Aparelhos encontrados").listView
        assertEquals(BluetoothCandidates.label(BluetoothSupport.info(bt.device)), list.adapter.getItem(0))
    }

    @Test
    fun testStepPrintsTheLabelAndOnceConfirmedLandsOnHome() {
        world.link()
        world.usePrinter()
        val setup = open()
        setup.waitStep(3)
        // Step 3's primary button starts the test print; two dialogs are then confirmed.
        setup.findViewById<Button>(R.id.btnPrimary).performClick()
        world.press("Etiqueta de teste")
        world.press("A etiqueta saiu correta?")

        world.waitFor { setup.isFinishing }
        // Exactly one ZPL test label reached the printer.
        assertArrayEquals(TestLabels.payload(PrintProtocol.ZPL), world.stubs.printer.printed.single().readBytes())
        assertEquals(HomeActivity::class.java.name, shadowOf(setup).nextStartedActivity.component!!.className)
        // Confirming the label leaves the controller with a confirmed binding.
        assertTrue(world.controller.confirmedBinding() != null)
    }

    @Test
    fun redoPrinterOpensThePrinterStepOfALinkedPhone() {
        world.linkWithPrinter()
        val setup = open("redo-printer")
        // A linked phone opened with redo-printer lands on step 2 with the title for choosing the
        // printer.
        setup.waitStep(2)
        assertEquals("Escolha a impressora", setup.text(R.id.stepTitle))
    }
}
