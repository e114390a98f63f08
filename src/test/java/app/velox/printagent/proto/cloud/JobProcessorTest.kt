/*
 * Drives controllers from StubWorld against the in-memory cloud and printer stubs, one pollOnce
 * per case. Each test checks four things: which report counter rose, the status the cloud job
 * holds after the ack, the TransmissionResult of the single history entry, and what reached the
 * printer. The cases are a matching payload, a sha256 mismatch, a refused printer connection, a
 * job carrying another agent's id, and a WRITING journal entry left behind before a restart. The
 * world is closed after every test.
 */
package app.velox.printagent.proto.cloud

import app.velox.printagent.proto.PrintProtocol
import app.velox.printagent.proto.StubWorld
import app.velox.printagent.proto.Target
import app.velox.printagent.proto.TransmissionHistory
import app.velox.printagent.proto.TransmissionResult
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class JobProcessorTest {
    private val world = StubWorld()
    private val zpl = "^XA^FO20,20^A0N,30,30^FDMolho de tomate^FS^XZ"

    @After fun close() = world.close()

    @Test
    fun queuedLabelIsPrintedByteForByteAndAckedCompleted() {
        val c = world.link(world.controller())
        assertTrue(c.realtimeToken() is CloudResult.Ok)
        val job = world.cloud.queueLabel(world.agentId(c), "ZPL", zpl)

        val outcome = c.pollOnce(world.binding)

        assertEquals(PollStatus.PROCESSED, outcome.status)
        assertEquals(1, outcome.report!!.printed)
        // Compares raw bytes, so any re-encoding of the ZPL text on its way to the printer fails
        // here.
        assertArrayEquals(zpl.toByteArray(), world.printed(1).single())
        assertEquals("completed", job.status)
        assertEquals(TransmissionResult.SENT, TransmissionHistory.resultOf(c.history().single()))
        // A second poll prints nothing, so a completed job is not served and printed again.
        assertEquals(0, c.pollOnce(world.binding).report!!.printed)
    }

    @Test
    fun jobWhoseShaDoesNotMatchIsAckedFailedAndNotPrinted() {
        val c = world.link(world.controller())
        // With corrupt set, the stub announces the sha256 of the bytes plus a trailing newline, so
        // the check against the data fails.
        val job = world.cloud.queueLabel(world.agentId(c), "ZPL", zpl, corrupt = true)

        assertEquals(1, c.pollOnce(world.binding).report!!.rejected)

        assertEquals("failed", job.status)
        assertTrue(job.errorMessage!!.startsWith("PAYLOAD_INTEGRITY"))
        assertEquals(TransmissionResult.REFUSED, TransmissionHistory.resultOf(c.history().single()))
        // Gives a late send time to reach the printer stub before the test asserts that nothing
        // was printed.
        Thread.sleep(200)
        assertTrue(world.printer.printed.isEmpty())
    }

    @Test
    fun printerThatRefusesTheConnectionGivesNotDelivered() {
        // Binds port 0 to get a free port and closes it at once, so nothing listens there and the
        // connect is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val gone = PrinterBinding(Target("127.0.0.1", closedPort), PrintProtocol.ZPL)
        val c = world.link(world.controller(), b = gone)
        val job = world.cloud.queueLabel(world.agentId(c), "ZPL", zpl)

        assertEquals(1, c.pollOnce(gone).report!!.notDelivered)

        assertEquals("failed", job.status)
        assertEquals(TransmissionResult.NOT_SENT, TransmissionHistory.resultOf(c.history().single()))
    }

    @Test
    fun jobForAnotherAgentIsIgnoredAsForeign() {
        val c = world.link(world.controller())
        val other = world.link(world.controller(), point = "Bar")
        // The job carries the other agent's id, but the stub still serves it to c, the agent it
        // was queued for.
        val job = world.cloud.queueLabel(world.agentId(c), "ZPL", zpl, claimedAgentId = world.agentId(other))

        assertEquals(1, c.pollOnce(world.binding).report!!.foreign)

        // No ack is sent for a foreign job, so the cloud still shows it as queued.
        assertEquals("queued", job.status)
        assertEquals(TransmissionResult.IGNORED, TransmissionHistory.resultOf(c.history().single()))
        assertTrue(world.printer.printed.isEmpty())
    }

    @Test
    fun entryLeftMidSendIsSettledUncertainAfterRestartAndNotPrintedAgain() {
        // The secrets, settings and journal are shared by both controllers, so the restarted one
        // sees what the first one stored.
        val secrets = InMemorySecretStore()
        val settings = InMemoryCloudSettings()
        val journal = InMemoryJobJournal()
        val before = world.link(world.controller(secrets, journal, settings))
        val job = world.cloud.queueLabel(world.agentId(before), "ZPL", zpl)
        // The killed process had written WRITING before its first byte.
        journal.put(JournalEntry(job.id, JournalState.WRITING, 1L, AckStatus.PRINTING))

        // A new controller over the same stores stands for the restarted process; it is not linked
        // again.
        val restarted = world.controller(secrets, journal, settings)
        val report = restarted.pollOnce(world.binding).report!!

        // The sum is zero: the job is neither printed nor counted as uncertain in this poll's
        // report, although the journal below shows it settled as UNCERTAIN.
        assertEquals(0, report.printed + report.uncertain)
        assertEquals(JournalState.UNCERTAIN, journal.get(job.id)!!.state)
        assertEquals(setOf(job.id), restarted.uncertainJobIds())
        // The job is acked as failed with an UNCERTAIN message rather than being sent a second
        // time.
        assertEquals("failed", job.status)
        assertTrue(job.errorMessage!!.startsWith("UNCERTAIN"))
        Thread.sleep(200)
        assertTrue(world.printer.printed.isEmpty())
    }
}
