/*
 * Decides whether the print destination may change, and whether a change voids the earlier
 * confirmation. evaluate first tests for an unchanged destination, comparing only the transport
 * when no next endpoint is given. It then blocks only if either job set is non-empty, and passes
 * the set sizes to Blocked for its message. invalidatesConfirmation is a separate, stateless check
 * on the same endpoint pair.
 */
package app.velox.printagent.proto

/**
 * Rules about changing the print destination:
 *
 *  1. Keeping the same destination is always allowed.
 *  2. Changing it is BLOCKED while any job is unresolved or any
 *     uncertain job of the current printer is not yet reviewed.
 *  3. Whether a change invalidates the previous confirmation.
 */
object DestinationChange {

    sealed class Decision {
        object Allowed : Decision()
        /** Blocked: at least one job is unresolved, or an uncertain
         *  job of the current printer was not reviewed. */
        data class Blocked(val unresolved: Int, val uncertain: Int) : Decision() {
            /** Friendly message with the counters. */
            val message: String
                get() = if (uncertain > 0)
                    "Antes de trocar de impressora, confira a impressora " +
                        "atual: $uncertain etiqueta(s) pode(m) não ter saído " +
                        "completa(s). Depois toque em \"Já conferi a " +
                        "impressora\" na tela inicial."
                else
                    "Ainda há etiqueta(s) sendo finalizada(s) na impressora " +
                        "atual. Aguarde um minuto e tente de novo."
        }
    }

    /**
     * Does switching from [current] to [next] invalidate the previous
     * destination confirmation? Absent or identical pairs change
     * nothing. A transport change always invalidates; a same-transport
     * change invalidates only a Bluetooth target.
     */
    fun invalidatesConfirmation(
        current: PrinterEndpoint?,
        next: PrinterEndpoint?,
    ): Boolean {
        // A missing endpoint on either side, or two equal endpoints, never invalidates the
        // confirmation.
        if (current == null || next == null || current == next) return false
        if (current.kind != next.kind) return true
        // Within one transport, Wi-Fi to Wi-Fi returns false, while a move to a different
        // Bluetooth endpoint returns true.
        return next is PrinterEndpoint.Bluetooth
    }

    /**
     * Without a [next] endpoint, the destination counts as unchanged
     * when [nextKind] matches the current transport.
     */
    fun evaluate(
        current: PrinterEndpoint?,
        next: PrinterEndpoint?,
        nextKind: ConnectionKind,
        unresolvedJobIds: Set<String>,
        uncertainUnreviewed: Set<String>,
    ): Decision {
        // For example, with a current Wi-Fi endpoint, no next endpoint and a nextKind of WIFI, the
        // destination counts as unchanged and is Allowed even with pending jobs. A nextKind of
        // BLUETOOTH goes on to the job checks.
        val sameDestination = current != null && if (next != null) {
            next == current
        } else {
            nextKind == current.kind
        }
        // With no current destination, a change is allowed even when jobs are pending.
        if (current == null || sameDestination) return Decision.Allowed
        // Only when both sets are empty can a real change go through.
        if (unresolvedJobIds.isEmpty() && uncertainUnreviewed.isEmpty()) {
            return Decision.Allowed
        }
        // The counts are set sizes, so repeated IDs count once. The message uses the uncertain
        // wording whenever uncertain is above zero, even if unresolved jobs are also present.
        return Decision.Blocked(
            unresolved = unresolvedJobIds.size,
            uncertain = uncertainUnreviewed.size,
        )
    }
}
