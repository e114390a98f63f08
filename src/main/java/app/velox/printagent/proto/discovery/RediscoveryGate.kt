/*
 * Decides when automatic rediscovery may start: after a send or probe that failed while
 * connecting, or at startup. It only allows this for auto-reconnect destinations, at most once per
 * cooldown window.
 */
package app.velox.printagent.proto.discovery

import app.velox.printagent.proto.FailureKind
import app.velox.printagent.proto.TcpRawClient

class RediscoveryGate(
    private val cooldownMs: Long = 30_000L,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Time of the last granted attempt, shared by all three triggers; null until the first grant.
     */
    private var lastAutoAt: Long? = null

    fun afterSend(saved: SavedDestination?, result: TcpRawClient.SendResult): Boolean =
        result is TcpRawClient.SendResult.NotSent &&
            result.kind in CONNECT_FAILURES &&
            take(saved)

    fun afterProbe(saved: SavedDestination?, result: TcpRawClient.ProbeResult): Boolean =
        result is TcpRawClient.ProbeResult.Unreachable &&
            result.kind in CONNECT_FAILURES &&
            take(saved)

    fun atStartup(saved: SavedDestination?): Boolean = take(saved)

    private fun take(saved: SavedDestination?): Boolean {
        if (saved == null || !saved.autoReconnect) return false
        val now = clock()
        val prev = lastAutoAt
        // With the default 30000 ms cooldown, a grant at 1000 blocks further requests until 31000.
        if (prev != null && now - prev < cooldownMs) return false
        lastAutoAt = now
        return true
    }

    companion object {
        /**
         * Only connection-stage failures qualify; any other failure kind never triggers
         * rediscovery.
         */
        val CONNECT_FAILURES = setOf(
            FailureKind.CONNECT_TIMEOUT,
            FailureKind.NO_ROUTE,
            FailureKind.CONNECTION_REFUSED,
            FailureKind.CONNECT_FAILED,
        )
    }
}
