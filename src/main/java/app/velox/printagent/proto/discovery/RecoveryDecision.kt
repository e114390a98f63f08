/*
 * Possible outcomes of matching a saved destination against discovered candidates: same host, new
 * host, operator choice, or nothing found.
 */
package app.velox.printagent.proto.discovery

sealed class RecoveryDecision {
    data class StillThere(val candidate: Candidate) : RecoveryDecision()

    data class Adopt(val candidate: Candidate) : RecoveryDecision()

    data class AskOperator(val candidates: List<Candidate>, val reason: String) : RecoveryDecision()

    data class NotFound(val reason: String) : RecoveryDecision()
}
