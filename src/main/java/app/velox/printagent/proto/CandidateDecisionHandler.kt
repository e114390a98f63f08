/*
 * Handles the destination-change decision for a discovered candidate. A Blocked decision only
 * reports its message as a failure; otherwise the choice is logged, the printer monitor is marked
 * reachable, and the step is recomputed.
 */
package app.velox.printagent.proto

import app.velox.printagent.proto.discovery.Candidate

class CandidateDecisionHandler(
    private val activity: SetupActivity,
    private val candidate: Candidate
) : (DestinationChange.Decision) -> Unit {
    override fun invoke(decision: DestinationChange.Decision) {
        if (decision is DestinationChange.Decision.Blocked) {
            activity.result(decision.message, ok = false)
            return
        }
        activity.log.append("DESTINO confirmado pelo operador (assistente): " + candidate.host + ":" + candidate.port + " | " + candidate.identity.description)
        PrinterMonitor.set(PrinterStatus.Reachable(candidate.host, System.currentTimeMillis(), activity.store.confirmedDescription))
        // This is cleared before refreshStep because RefreshStepAction feeds redoPrinter into
        // SetupFacts when it picks the next step.
        activity.redoPrinter = false
        activity.result("Impressora encontrada.", ok = true)
        activity.refreshStep()
    }
}
