/*
 * Continues enrollment of the named point with the chosen resolution through the target's
 * controller. It then posts the outcome to the ui handler for onEnrollOutcome.
 */
package app.velox.printagent.proto

import app.velox.printagent.proto.cloud.CloudTarget
import app.velox.printagent.proto.cloud.PointResolution

class ContinueEnrollAction(
    private val target: CloudTarget,
    private val name: String,
    private val resolution: PointResolution?,
    private val activity: SetupActivity
) : () -> Unit {
    override fun invoke() {
        val outcome = AgentRuntime.controller(target).continueEnrollment(name, resolution)
        activity.ui.post {
            activity.onEnrollOutcome(outcome, name, target)
        }
    }
}
