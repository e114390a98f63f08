/*
 * Saves a parsed manual host and port, stored as text, in the store. The store's current protocol
 * and forceWifi setting are kept, and the store is then switched to TCP.
 */
package app.velox.printagent.proto

class SaveManualTargetAction(
    private val activity: SetupActivity,
    private val parsed: Target.Parsed
) : () -> Unit {
    override fun invoke() {
        val host = (parsed as Target.Parsed.Ok).target.host
        val port = parsed.target.port.toString()
        activity.store.saveManual(host, port, activity.store.protocol, activity.store.forceWifi)
        activity.store.useTcp()
    }
}
