/*
 * Checks the agent's realtime channel against the stub cloud. A queued label is printed promptly,
 * a check request is answered with received and result events, and the snapshot's connected flag
 * follows the channel being dropped and restored. Each test starts with an anon key, a linked
 * printer, and the agent running with the channel up.
 */
package app.velox.printagent.proto

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RealtimeTest {
    private val world = AppWorld()

    @Before
    fun runAgent() {
        world.saveAnonKey()
        world.linkWithPrinter()
        world.startAgent()
        world.waitFor { AgentRuntime.lastSnapshot?.realtimeConnected == true }
    }

    @After fun close() = world.close()

    /**
     * Payload of the first PRINT_CHECK_RESULT event for [checkId], or null while none has arrived.
     */
    private fun checkResult(checkId: String) = world.stubs.cloud.events
        .firstOrNull { it.type == "PRINT_CHECK_RESULT" && it.payload?.optString("checkId") == checkId }?.payload

    @Test
    fun labelQueuedWhileWaitingIsPrintedAtOnce() {
        // The session's idle poll with the channel connected is 15 s; the wake must beat it.
        val zpl = "^XA^FDArroz^FS^XZ"
        world.stubs.cloud.queueLabel(world.controller.identity()!!.agentId, "ZPL", zpl)
        // The 5 s limit is below the 15 s poll, so only the realtime wake can meet it.
        world.waitFor(timeoutMs = 5_000) { world.stubs.printer.printed.isNotEmpty() }
        assertArrayEquals(zpl.toByteArray(), world.stubs.printer.printed.single().readBytes())
    }

    @Test
    fun checkRequestIsAnsweredWithReachedThenNoPrinter() {
        val agentId = world.controller.identity()!!.agentId
        val first = world.stubs.cloud.requestCheck(agentId)
        world.waitFor { checkResult(first) != null }
        // The first check reaches the stub printer and reports the Wi-Fi transport.
        assertEquals("reached", checkResult(first)!!.getString("outcome"))
        assertEquals("wifi", checkResult(first)!!.getString("transport"))
        // A received event is also posted for the request.
        assert(world.stubs.cloud.events.any { it.type == "PRINT_CHECK_RECEIVED" })

        DestinationStore(world.app).useBluetooth(PrinterEndpoint.Bluetooth.of("00:11:22:33:44:55", "X")!!)
        // Removing the stored Bluetooth address leaves a Bluetooth destination with no device, so
        // the second check reports no_printer.
        world.app.getSharedPreferences("settings", 0).edit().remove("bt_address").commit()
        val second = world.stubs.cloud.requestCheck(agentId)
        world.waitFor { checkResult(second) != null }
        assertEquals("no_printer", checkResult(second)!!.getString("outcome"))
    }

    @Test
    fun snapshotFollowsTheRealtimeConnection() {
        world.stubs.cloud.dropRealtime()
        // The flag first goes false, then true again once the channel reconnects.
        world.waitFor { AgentRuntime.lastSnapshot?.realtimeConnected == false }
        world.waitFor { AgentRuntime.lastSnapshot?.realtimeConnected == true }
    }
}
