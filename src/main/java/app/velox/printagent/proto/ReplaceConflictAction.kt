/*
 * Resumes enrollment after a name conflict by replacing an existing point. The requested name is
 * kept, and the "replace" resolution carries the card's point id.
 */
package app.velox.printagent.proto

import app.velox.printagent.proto.cloud.CloudTarget
import app.velox.printagent.proto.cloud.PointConflictCard
import app.velox.printagent.proto.cloud.PointConflictInfo
import app.velox.printagent.proto.cloud.PointResolution

class ReplaceConflictAction(
    private val activity: SetupActivity,
    private val conflict: PointConflictInfo,
    private val card: PointConflictCard,
    private val target: CloudTarget
) : () -> Unit {
    override fun invoke() {
        activity.continueEnroll(conflict.requestedName, PointResolution("replace", card.pointId), target)
    }
}
