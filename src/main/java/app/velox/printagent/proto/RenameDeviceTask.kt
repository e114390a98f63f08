/*
 * A callable task asks the chosen target's controller to rename the device. It then posts the
 * result handling to the activity's ui handler, which clears busy state, writes a log line and
 * runs the then callback.
 */
package app.velox.printagent.proto

import app.velox.printagent.proto.cloud.ActionOutcome
import app.velox.printagent.proto.cloud.CloudTarget

/** Renames this device locally and cloud-side, then reports the outcome on the UI thread. */
class RenameDeviceTask(
    private val target: CloudTarget,
    private val chosen: String,
    private val activity: SetupActivity,
    private val then: () -> Unit,
) : () -> Unit {

    override fun invoke() {
        val outcome = AgentRuntime.controller(target).renameLocalAndDevice(null, chosen)
        activity.ui.post {
            activity.setBusy(false)
            // Any outcome other than Ok is cast to Failed, so a third outcome type would throw
            // here.
            val summary = when (outcome) {
                is ActionOutcome.Ok -> "\"$chosen\" salvo"
                else -> "não salvo: ${(outcome as ActionOutcome.Failed).message}"
            }
            activity.log.append("NOME DO APARELHO | $summary")
            // then runs after failures too, so it cannot assume success.
            if (outcome is ActionOutcome.Failed) activity.result(outcome.message, ok = false)
            then()
        }
    }
}
