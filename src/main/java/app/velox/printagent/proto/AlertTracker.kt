/*
 * next filters ServiceNotifications.alertFor so a repeated kind is dropped. CONFIRM_PRINTER twice
 * in a row yields it, then null, while UNCERTAIN_PRINT passes every time. A WAITING snapshot
 * clears the memory first, so the next alert shows again. A null from alertFor leaves the memory
 * unchanged.
 */
package app.velox.printagent.proto

import app.velox.printagent.proto.cloud.AgentState
import app.velox.printagent.proto.cloud.SessionSnapshot

/**
 * Remembers the last alert so the same one isn't raised again — except the
 * uncertain print, which always counts. Reaching WAITING clears the memory.
 */
class AlertTracker {
    private var lastAlert: AlertKind? = null

    fun next(prev: SessionSnapshot?, now: SessionSnapshot): AlertKind? {
        if (now.state == AgentState.WAITING) lastAlert = null
        val kind = ServiceNotifications.alertFor(prev, now) ?: return null
        if (kind != AlertKind.UNCERTAIN_PRINT && kind == lastAlert) return null
        lastAlert = kind
        return kind
    }
}
