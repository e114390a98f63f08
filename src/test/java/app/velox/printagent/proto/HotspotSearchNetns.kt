package app.velox.printagent.proto

import android.widget.Button
import android.widget.TextView
import app.velox.printagent.proto.discovery.Candidate
import app.velox.printagent.proto.discovery.DeviceIdentity
import app.velox.printagent.proto.discovery.KnownPrintServers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The hotspot search, run only by tools/hotspot-netns.sh inside the phone namespace it makes
 * (swlan0 on 10.77.0.0/24), one test per printer layout that the script sets up.
 */
@RunWith(RobolectricTestRunner::class)
class HotspotSearchNetns {
    private val world = AppWorld()

    @After fun close() = world.close()

    private fun saveConfirmed(host: String) = DestinationStore(world.app).storeConfirmed(
        Candidate(host, 9100, DeviceIdentity(KnownPrintServers.ALL.first().fingerprint, "Print Server")),
    )

    /** The printer stand-in answers at 10.77.0.20. */
    @Test
    fun locateFindsThePrinterByItsPageAndTheOperatorConfirmsIt() {
        val pilot = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pilot.findViewById<Button>(R.id.btnLocate).performClick()
        world.press("Impressora encontrada", timeoutMs = 30_000)
        assertEquals("10.77.0.20", DestinationStore(world.app).host)
        assertTrue(pilot.findViewById<TextView>(R.id.destInfo).text.startsWith("Confirmado pela busca"))

        val status = world.checkPrinter()
        assertTrue(status is PrinterStatus.Reachable && status.host == "10.77.0.20")
    }

    /** The same stand-in, found through Setup's Wi-Fi search. */
    @Test
    fun setupWifiSearchLeadsToTheTestStep() {
        world.link()
        val setup = Robolectric.buildActivity(SetupActivity::class.java).setup().get()
        world.waitFor { setup.findViewById<TextView>(R.id.stepCounter).text == "Passo 2 de 3" }
        setup.findViewById<Button>(R.id.btnPrimary).performClick()
        world.press("Impressora encontrada", timeoutMs = 30_000)
        world.waitFor { setup.findViewById<TextView>(R.id.stepCounter).text == "Passo 3 de 3" }
        assertEquals("10.77.0.20", DestinationStore(world.app).host)
    }

    /** A check that meets the operator's search still running keeps the state it had. */
    @Test
    fun aCheckWhileTheSearchRunsKeepsTheLastState() {
        val pilot = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        pilot.findViewById<Button>(R.id.btnLocate).performClick()
        world.waitFor { Thread.getAllStackTraces().keys.any { it.name == "discovery" } }
        // Saved outside the hotspot's network, so the check goes straight to a search.
        saveConfirmed("10.78.0.20")
        PrinterMonitor.set(PrinterStatus.Unverified("10.78.0.20"))
        assertEquals(PrinterStatus.Unverified("10.78.0.20"), world.checkPrinter())
        world.waitFor(30_000) { pilot.findViewById<Button>(R.id.btnLocate).isEnabled }
    }

    /** The printer moved: nothing at 10.77.0.20, the stand-in at 10.77.0.30. */
    @Test
    fun checkAdoptsAPrinterThatMovedAndTheDestinationFollows() {
        saveConfirmed("10.77.0.20")
        val status = world.checkPrinter(timeoutMs = 30_000)
        assertTrue(status is PrinterStatus.Reachable && status.host == "10.77.0.30")
        assertEquals("10.77.0.30", DestinationStore(world.app).host)
    }

    /** The printer is gone: two unidentified raw listeners at 10.77.0.40 and .41. */
    @Test
    fun checkOfAGonePrinterIsNotFoundAndLeavesTheChoiceToTheOperator() {
        saveConfirmed("10.77.0.20")
        val status = world.checkPrinter(timeoutMs = 30_000)
        assertTrue(status is PrinterStatus.NotFound)
        assertEquals(listOf("10.77.0.40", "10.77.0.41"), PrinterMonitor.pendingChoice!!.candidates.map { it.host }.sorted())
        assertEquals("10.77.0.20", DestinationStore(world.app).host)

        // Home offers the choice; the operator picks one of the two.
        world.link()
        world.startAgent()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        world.waitFor { home.findViewById<TextView>(R.id.headline).text == "Escolha a sua impressora" }
        home.findViewById<Button>(R.id.btnAction).performClick()
        val list = world.dialog().listView
        assertEquals(2, list.adapter.count)
        list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
        world.press("Equipamento não reconhecido")
        world.waitFor { DestinationStore(world.app).host.startsWith("10.77.0.4") }
    }
}
