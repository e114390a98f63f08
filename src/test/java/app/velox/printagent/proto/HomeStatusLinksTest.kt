/*
 * Checks HomeStatus.links and linksDescription as functions of a HomeInputs. Only desiredActive,
 * agent state and serviceRunning vary; the rest is linked and confirmed, with a Reachable printer
 * last seen 1,000 ms before now.
 */
package app.velox.printagent.proto

import app.velox.printagent.proto.cloud.AgentState
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeStatusLinksTest {
    private val now = 1_000_000L

    private fun inputs(desiredActive: Boolean, state: AgentState?, running: Boolean) = HomeInputs(
        buildReady = true, linked = true, state = state, stateMessage = null,
        desiredActive = desiredActive, protocolConfirmed = true, destinationMatchesConfirmation = true,
        printer = PrinterStatus.Reachable("192.168.43.20", now - 1_000, "Zebra"), uncertainCount = 0,
        serviceRunning = running, nowMs = now,
    )

    @Test
    fun linkedRunningAgentWithReachablePrinterIsOkOnBothLinks() {
        // WAITING gives OK on both links, and PROCESSING gives ACTIVE on both.
        assertEquals(Links(LinkState.OK, LinkState.OK), HomeStatus.links(inputs(true, AgentState.WAITING, true)))
        assertEquals(Links(LinkState.ACTIVE, LinkState.ACTIVE), HomeStatus.links(inputs(true, AgentState.PROCESSING, true)))
    }

    @Test
    fun pausedAgentSwitchesTheCloudLinkOff() {
        // A paused, stopped agent switches only the cloud link OFF. The printer link stays OK
        // because the printer status is still Reachable.
        val links = HomeStatus.links(inputs(false, AgentState.STOPPED, false))
        assertEquals(Links(LinkState.OFF, LinkState.OK), links)
        assertEquals(
            "ValidaChef e este celular: desligado. Este celular e a impressora: conectado.",
            HomeStatus.linksDescription(links),
        )
    }
}
