/*
 * Drives the app's Bluetooth printing under Robolectric, end to end. An AppWorld supplies the app,
 * its controller and world.stubs, and a BluetoothWorld built on that same AppWorld sets up a
 * bonded device whose RFCOMM socket the tests read from, feed or make fail. Each test binds the
 * Bluetooth endpoint as destination and usually links the phone. It then prints through a cloud
 * poll, the home screen's test-print button or the technical screen. Finally it checks the bytes
 * that reached the socket and what the cloud job, the printer monitor and the screens report.
 */
package app.velox.printagent.proto

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.widget.Button
import android.widget.TextView
import app.velox.printagent.proto.cloud.PollStatus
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
class BluetoothPrintingTest {
    private val world = AppWorld()
    /**
     * bt must be built after world, because its init reads world.app and grants permissions,
     * enables the adapter and bonds the device before any test body runs.
     */
    private val bt = BluetoothWorld(world)

    @After fun close() = world.close()

    /**
     * Binds the endpoint, links the phone and confirms the protocol for the current binding.
     * binding() is dereferenced with !!, so bind and link must come first or the test fails at
     * this line.
     */
    private fun linkToTheBluetoothPrinter() {
        bt.bind()
        world.link()
        world.controller.confirmProtocol(AgentRuntime.binding()!!)
    }

    @Test
    fun cloudLabelGoesOverRfcommByteForByteAndIsAckedCompleted() {
        linkToTheBluetoothPrinter()
        // The reader thread starts before the poll, so every byte the app writes lands in
        // bt.received().
        bt.listen()
        // The payload is plain ASCII, so its char length equals its byte count; the wait below
        // compares received bytes against tspl.length.
        val tspl = "SIZE 50 mm,30 mm\r\nCLS\r\nTEXT 10,10,\"3\",0,1,1,\"Frango\"\r\nPRINT 1\r\n"
        val job = world.stubs.cloud.queueLabel(world.controller.identity()!!.agentId, "TSPL", tspl)

        val outcome = world.controller.pollOnce(AgentRuntime.binding()!!)

        assertEquals(PollStatus.PROCESSED, outcome.status)
        assertEquals(1, outcome.report!!.printed)
        // pollOnce returns once the job is reported, but the socket is read on another thread, so
        // the bytes are awaited before being compared.
        world.waitFor { bt.received().size == tspl.length }
        assertArrayEquals(tspl.toByteArray(), bt.received())
        assertEquals("completed", job.status)
    }

    @Test
    fun printerThatDoesNotConnectGivesNotDeliveredWithItsMessageAndStatus() {
        linkToTheBluetoothPrinter()
        // refuse makes every connect on the shadow socket throw, so delivery fails before any byte
        // is written.
        bt.refuse()
        val job = world.stubs.cloud.queueLabel(world.controller.identity()!!.agentId, "TSPL", "PRINT 1\r\n")

        assertEquals(1, world.controller.pollOnce(AgentRuntime.binding()!!).report!!.notDelivered)
        assertEquals("failed", job.status)
        assertTrue(job.errorMessage!!.startsWith("NOT_DELIVERED"))
        // The same failure kind shows up in the job's NOT_DELIVERED error and in the monitor's
        // printer status.
        assertEquals(BluetoothMessages.status(FailureKind.CONNECT_FAILED), world.checkPrinter())

        // The home test print then meets the same refused socket and must show the not-sent text
        // for CONNECT_FAILED.
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<Button>(R.id.btnHomeTestPrint).performClick()
        world.press("Etiqueta de teste")
        world.waitFor { home.findViewById<TextView>(R.id.actionResult).text == BluetoothMessages.notSent(FailureKind.CONNECT_FAILED) }
    }

    @Test
    fun testLabelOfTheConfirmFlowGoesOverBluetooth() {
        // confirmProtocol is not called here: the confirm flow itself must end with this endpoint
        // as the confirmed binding.
        bt.bind()
        world.link()
        bt.listen()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        home.findViewById<Button>(R.id.btnHomeTestPrint).performClick()
        world.press("Etiqueta de teste")
        // Over Bluetooth the test label is the TSPL payload, compared byte for byte with what the
        // socket received.
        val label = TestLabels.payload(PrintProtocol.TSPL)
        world.waitFor { bt.received().size == label.size }
        assertArrayEquals(label, bt.received())
        world.press("A etiqueta saiu correta?")
        world.waitFor { world.controller.confirmedBinding()?.endpoint == bt.endpoint }
    }

    @Test
    fun monitorCheckTellsOffNoPermissionNotPairedAndReachable() {
        bt.bind()
        // Each step below adds one more problem on top of the last. The status returned is always
        // the newest problem, which shows the order the check ranks them in: permission first,
        // then adapter off, then unpaired.
        assertTrue(world.checkPrinter() is PrinterStatus.Reachable)

        shadowOf(bt.device).setBondState(BluetoothDevice.BOND_NONE)
        assertEquals(PrinterStatus.BluetoothUnpaired, world.checkPrinter())
        shadowOf(bt.adapter).setEnabled(false)
        assertEquals(PrinterStatus.BluetoothOff, world.checkPrinter())
        shadowOf(world.app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        assertEquals(PrinterStatus.BluetoothPermission, world.checkPrinter())
    }

    @Test
    fun statusTestReadsTheReplyAndTheCloudCheckAsksForItAfterwards() {
        world.saveAnonKey()
        linkToTheBluetoothPrinter()
        // The reply is queued on the socket input before the screen opens, so the status test
        // finds it waiting.
        bt.reply(byteArrayOf(0x00))
        val screen = Robolectric.buildActivity(TechnicalActivity::class.java).setup().get()
        world.waitFor { world.views(screen.window.decorView).any { it is Button && it.text == "Testar resposta de estado" } }
        // The button is found by its text across the whole view tree, once the wait above has seen
        // it appear.
        world.views(screen.window.decorView).filterIsInstance<Button>().first { it.text == "Testar resposta de estado" }.performClick()
        val status = { screen.window.decorView.findViewWithTag<TextView>("status").text.toString() }
        world.waitFor { status().startsWith("Respondeu") }
        assertTrue(status().contains("pronta"))
        // The answer is remembered under the key of the current binding, which the cloud check
        // below depends on.
        assertTrue(AgentRuntime.printerStatusMemory.answered(PrinterStatusMemory.keyOf(AgentRuntime.binding()!!)))

        // The cloud's check of a remembered printer asks for its status too.
        bt.reset()
        // After reset the shadow device hands out a new socket, so this reply feeds the connection
        // the agent opens next, not the one the status test used.
        bt.reply(byteArrayOf(0x04))
        world.startAgent()
        // The check is requested only once realtime is connected, so the agent is listening when
        // it arrives.
        world.waitFor { AgentRuntime.lastSnapshot?.realtimeConnected == true }
        val checkId = world.stubs.cloud.requestCheck(world.controller.identity()!!.agentId)
        world.waitFor { world.stubs.cloud.events.any { it.type == "PRINT_CHECK_RESULT" } }
        val result = world.stubs.cloud.events.first { it.type == "PRINT_CHECK_RESULT" }.payload!!
        // The result echoes the requested checkId and carries the transport, the outcome and the
        // status summary read from the second reply.
        assertEquals(checkId, result.getString("checkId"))
        assertEquals("bluetooth", result.getString("transport"))
        assertEquals("reached", result.getString("outcome"))
        assertEquals("sem papel", result.getJSONObject("status").getString("summary"))
    }
}
