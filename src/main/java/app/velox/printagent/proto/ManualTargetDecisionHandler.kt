/*
 * Completes a manually typed printer target once the destination-change decision arrives. A
 * Blocked decision only reports its message; otherwise the target is logged and marked reachable,
 * and the setup step is refreshed.
 */
package app.velox.printagent.proto

class ManualTargetDecisionHandler(
    private val activity: SetupActivity,
    private val parsed: Target.Parsed
) : (DestinationChange.Decision) -> Unit {
    override fun invoke(decision: DestinationChange.Decision) {
        if (decision is DestinationChange.Decision.Blocked) {
            activity.result(decision.message, ok = false)
            return
        }
        activity.log.append("DESTINO informado pelo técnico (assistente): " + (parsed as Target.Parsed.Ok).target + " | conexão OK")
        // No description is known for a typed target, so the reachable status gets null.
        PrinterMonitor.set(PrinterStatus.Reachable(parsed.target.host, System.currentTimeMillis(), null))
        activity.redoPrinter = false
        activity.result("Impressora encontrada.", ok = true)
        activity.refreshStep()
    }
}
