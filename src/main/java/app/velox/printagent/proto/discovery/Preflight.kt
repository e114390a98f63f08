package app.velox.printagent.proto.discovery

/** Resultado da análise da rede, antes de mandar sondar qualquer host. */
sealed class Preflight {
    /** Não dá para começar; [reason] diz por quê. */
    data class NoHotspot(val reason: String) : Preflight()

    /** Rede adequada para a busca. */
    object Ok : Preflight()

    /** Tem rede, mas não a do hotspot. */
    data class OutsideHotspot(val subnet: Ipv4Subnet) : Preflight()
}
