/*
 * Resumes enrollment after a name conflict. It keeps the name the installer requested and applies
 * the supplied adopt resolution for the given target.
 */
package app.velox.printagent.proto

import app.velox.printagent.proto.cloud.CloudTarget
import app.velox.printagent.proto.cloud.PointConflictInfo
import app.velox.printagent.proto.cloud.PointResolution

class ContinueConflictAction(
    private val activity: SetupActivity,
    private val conflict: PointConflictInfo,
    private val adopt: PointResolution,
    private val target: CloudTarget
) : () -> Unit {
    override fun invoke() {
        activity.continueEnroll(conflict.requestedName, adopt, target)
    }
}
