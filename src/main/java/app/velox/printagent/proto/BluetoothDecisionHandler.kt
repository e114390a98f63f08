/*
 * Finishes a Bluetooth printer choice once the destination-change decision arrives. Busy state is
 * always cleared first, and a Blocked decision only reports its message. Otherwise the connection
 * is logged and the printer is marked reachable.
 */
package app.velox.printagent.proto

class BluetoothDecisionHandler(
    private val activity: SetupActivity,
    private val endpoint: PrinterEndpoint.Bluetooth,
    private val probe: TcpRawClient.ProbeResult
) : (DestinationChange.Decision) -> Unit {
    override fun invoke(decision: DestinationChange.Decision) {
        activity.setBusy(false)
        if (decision is DestinationChange.Decision.Blocked) {
            activity.result(decision.message, ok = false)
            return
        }
        // The cast requires probe to be Reachable; any other probe result throws here before
        // anything is logged.
        activity.log.append("DESTINO Bluetooth escolhido pelo operador (assistente): " + endpoint + " | conexão OK em " + (probe as TcpRawClient.ProbeResult.Reachable).connectMs + " ms; nada foi impresso")
        PrinterMonitor.set(PrinterStatus.Reachable(endpoint.toString(), System.currentTimeMillis(), endpoint.name))
        activity.redoPrinter = false
        activity.result("Impressora conectada.", ok = true)
        activity.refreshStep()
    }
}
