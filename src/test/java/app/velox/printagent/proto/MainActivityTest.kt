/*
 * Drives MainActivity under Robolectric against AppWorld's stub printer and cloud: typing a
 * loopback host, the stub's raw port and a protocol, then probing, printing, scheduling, and using
 * the info, clear and cloud buttons. Status lines and printed connections are awaited with
 * world.waitFor rather than read at once, because their results arrive asynchronously. The
 * scheduled send is driven by advancing the main looper's clock. A last test runs the HTTP title
 * probe against a one-shot socket server that never closes its side.
 */
package app.velox.printagent.proto

import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import java.time.Duration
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
class MainActivityTest {
    /**
     * Each test instance gets a fresh AppWorld, which close() shuts after the test.
     */
    private val world = AppWorld()

    @After fun close() = world.close()

    /**
     * Runs the activity through create, start and resume, and returns the controller so a test can
     * later pause, stop and destroy it.
     */
    private fun pilot() = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Sets the host to loopback and the port to the stub printer's raw port, and checks one
     * protocol radio button. It only fills fields and clicks nothing.
     */
    private fun MainActivity.type(protocolTspl: Boolean) {
        findViewById<EditText>(R.id.hostInput).setText("127.0.0.1")
        findViewById<EditText>(R.id.portInput).setText(world.stubs.printer.rawPort.toString())
        findViewById<RadioButton>(if (protocolTspl) R.id.protocolTspl else R.id.protocolZpl).isChecked = true
    }

    @Test
    fun typedDestinationIsSavedProbedAndPrintedInTheChosenProtocol() {
        val screen = pilot().get()
        screen.type(protocolTspl = true)
        // Only the first line of destInfo is compared, because the text goes on after a newline.
        assertEquals("Destino digitado à mão: sem reconexão automática.", screen.text(R.id.destInfo).substringBefore("\n"))

        screen.findViewById<Button>(R.id.btnProbe).performClick()
        world.waitFor { screen.text(R.id.statusText).startsWith("CONECTOU") }
        val store = DestinationStore(world.app)
        // The probe persists what was typed: the store now holds the typed target and TSPL.
        assertEquals(Target("127.0.0.1", world.stubs.printer.rawPort), store.target())
        assertEquals(PrintProtocol.TSPL, store.protocol)

        screen.findViewById<Button>(R.id.btnPrint).performClick()
        world.waitFor { screen.text(R.id.statusText).startsWith("ENTREGUE") }
        // The probe's connection counts as one of the two, so the label bytes are checked on the
        // last connection.
        world.waitFor { world.stubs.printer.printed.size == 2 }
        assertArrayEquals(TestLabels.payload(PrintProtocol.TSPL), world.stubs.printer.printed.last().readBytes())
    }

    @Test
    fun scheduledSendFiresAfterSixtySecondsAndLeavingCancelsIt() {
        val controller = pilot()
        val screen = controller.get()
        screen.type(protocolTspl = false)
        screen.findViewById<Button>(R.id.btnSchedule).performClick()
        // The looper clock is advanced to 59 s, and nothing may have been printed yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59))
        assertTrue(world.stubs.printer.printed.isEmpty())
        // One more second reaches 60 s and fires the send, and the print is then awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        world.waitFor { world.stubs.printer.printed.size == 1 }
        assertArrayEquals(TestLabels.payload(PrintProtocol.ZPL), world.stubs.printer.printed.single().readBytes())

        // The button is enabled again once the fired send is done, and the click arms a second 60
        // s wait.
        world.waitFor { screen.findViewById<Button>(R.id.btnSchedule).isEnabled }
        screen.findViewById<Button>(R.id.btnSchedule).performClick()
        // Destroying the activity must cancel the pending send. After 61 s of looper time and a
        // short real wait for any background write, the stub still holds one connection.
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        Thread.sleep(300)
        assertEquals(1, world.stubs.printer.printed.size)
    }

    @Test
    fun infoClearBluetoothWarningAndTheCloudButton() {
        // A Bluetooth destination saved before launch makes destInfo open with a warning that
        // names the device.
        DestinationStore(world.app).useBluetooth(PrinterEndpoint.Bluetooth.of("00:11:22:33:44:55", "Etiquetadora")!!)
        val screen = pilot().get()
        assertTrue(screen.text(R.id.destInfo).startsWith("ATENÇÃO: o destino em uso é Bluetooth Etiquetadora"))

        screen.findViewById<Button>(R.id.btnInfo).performClick()
        assertTrue(screen.text(R.id.logText).contains("INFO-REDE"))
        screen.findViewById<Button>(R.id.btnClear).performClick()
        assertEquals("", screen.text(R.id.logText))
        // With no cloud state, the button carries Setup's entry label for null.
        assertEquals(Setup.cloudEntryLabel(null), screen.text(R.id.btnCloud))
        screen.findViewById<Button>(R.id.btnCloud).performClick()
        // The started activity is read from the shadow's record of the next started activity.
        assertEquals(CloudActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }

    /** The search names a printer by its page, even when its server leaves the connection open. */
    @Test
    fun aPrinterPageLeftOpenIsStillReadForItsTitle() {
        // Port 0 takes a free loopback port, with a backlog of one.
        java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress()).use { server ->
            Thread {
                // The server writes the status line and title, then blocks reading until the
                // client closes, so the server itself never ends the response.
                server.accept().use { s ->
                    s.getOutputStream().write("HTTP/1.0 200 OK\r\n\r\n<title>Network printer server</title>".toByteArray())
                    s.getInputStream().readBytes()
                }
            }.apply { isDaemon = true }.start()
            // With a 500 ms timeout, the probe must still match the title it has read so far to
            // the known print server's fingerprint.
            val identity = app.velox.printagent.proto.discovery.HttpTitleIdentityProbe(SystemDialer, server.localPort, timeoutMs = 500)
                .identify("127.0.0.1")
            assertEquals(app.velox.printagent.proto.discovery.KnownPrintServers.match("Network printer server")!!.fingerprint, identity.fingerprint)
        }
    }
}
