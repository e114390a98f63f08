/*
 * Shows the name-in-use screen again for the same conflict and cloud target, leaving enrollment
 * unresumed.
 */
package app.velox.printagent.proto

import app.velox.printagent.proto.cloud.CloudTarget
import app.velox.printagent.proto.cloud.PointConflictInfo

class BackToConflictAction(
    private val activity: SetupActivity,
    private val conflict: PointConflictInfo,
    private val target: CloudTarget
) : () -> Unit {
    override fun invoke() {
        activity.showNameInUse(conflict, target)
    }
}
