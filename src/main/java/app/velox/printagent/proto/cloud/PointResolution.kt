/*
 * Pairs the chosen action with the point it targets, with a prebuilt share choice.
 */
package app.velox.printagent.proto.cloud

/** The operator's resolution of a [PointConflictInfo]. */
data class PointResolution(val action: String, val pointId: String) {
    /**
     * SHARE uses an empty pointId rather than null.
     */
    companion object {
        /** Keep the existing point and share it. */
        val SHARE = PointResolution(action = "share", pointId = "")
    }
}
