/*
 * Represents how a scan ended: finished with its candidates and counts, turned away because one is
 * already running, or refused with a reason.
 */
package app.velox.printagent.proto.discovery

/** Overall scan result. */
sealed class ScanResult {
    /**
     * Carries the scanned subnet, the probed and total host counts and the elapsed milliseconds.
     */
    data class Done(
        val subnet: Ipv4Subnet,
        val candidates: List<Candidate>,
        /** Hosts probed. */
        val probed: Int,
        val total: Int,
        val elapsedMs: Long,
        /** The scan timed out; results may be incomplete. */
        val timedOut: Boolean,
    ) : ScanResult()

    /** A scan is already in progress. */
    object Busy : ScanResult()

    /** The scan was refused, with the given reason. */
    data class Refused(val reason: String) : ScanResult()
}
