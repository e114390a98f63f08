/*
 * Saves a parsed manual host and port, stored as text, in the store. The store's current protocol
 * and forceWifi setting are kept, and the store is then switched to TCP.
 */
package app.velox.printagent.proto

class SaveManualTargetAction(
    private val activity: SetupActivity,
    private val parsed: Target.Parsed
) : Function0<Unit> {
    override fun invoke() {
        val host = (parsed as Target.Parsed.Ok).target.host
        val port = (parsed as Target.Parsed.Ok).target.port.toString()
        val protocol = activity.store.protocol
        activity.store.saveManual(host, port, protocol, activity.store.forceWifi)
        activity.store.useTcp()
    }
}
