/*
 * Checks whether automatic recovery fits the current hotspot, then sorts scanned candidates by
 * port and fingerprint into a RecoveryDecision.
 */
package app.velox.printagent.proto.discovery

object RecoveryPolicy {
    /**
     * Destinations without a fingerprint skip the hotspot check entirely; otherwise the saved host
     * must lie inside the hotspot subnet.
     */
    fun preflight(saved: SavedDestination, hotspot: HotspotLookup): Preflight = if (!saved.autoReconnect) {
        Preflight.Ok
    } else {
        when (hotspot) {
            is HotspotLookup.Unavailable -> Preflight.NoHotspot(hotspot.reason)
            is HotspotLookup.Found -> {
                if (hotspot.subnet.contains(saved.host)) {
                    Preflight.Ok
                } else {
                    Preflight.OutsideHotspot(hotspot.subnet)
                }
            }
        }
    }

    fun decide(saved: SavedDestination, candidates: List<Candidate>): RecoveryDecision {
        if (candidates.isEmpty()) {
            return RecoveryDecision.NotFound(
                "nenhum equipamento com a porta ${saved.port} aberta na rede do hotspot"
            )
        }
        // A hand-typed destination has no fingerprint to compare, so every candidate is handed to
        // the operator.
        val fingerprint = saved.fingerprint
            ?: return RecoveryDecision.AskOperator(
                candidates,
                "o destino atual foi digitado à mão; escolha o equipamento",
            )

        // A candidate counts only when both saved port and fingerprint match; its host may differ.
        val confirmed = candidates.filter {
            it.port == saved.port && it.identity.fingerprint == fingerprint
        }

        return when {
            // One match at the saved host means nothing changed; one match elsewhere is adopted;
            // two or more identical fingerprints go to the operator.
            confirmed.size == 1 && confirmed[0].host == saved.host ->
                RecoveryDecision.StillThere(confirmed[0])
            confirmed.size == 1 -> RecoveryDecision.Adopt(confirmed[0])
            confirmed.isEmpty() -> RecoveryDecision.AskOperator(
                candidates,
                "nenhum equipamento com a identificação do Print Server confirmado",
            )
            else -> RecoveryDecision.AskOperator(
                confirmed,
                "${confirmed.size} equipamentos com a mesma identificação; escolha qual é o seu",
            )
        }
    }
}
