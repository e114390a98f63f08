/*
 * Picks one interface whose subnet will be scanned, from the phone's IPv4 interfaces and system
 * networks, with no I/O of its own. detect first builds a set of interface names to exclude. It
 * then filters interfaces by name, exclusion, private address and prefix length. Finally it
 * narrows the survivors to exactly one, returning Found with its subnet, or Unavailable with a
 * reason.
 */
package app.velox.printagent.proto.discovery

/**
 * Acha o modo "Roteador Wi-Fi" (hotspot) do próprio celular na lista de
 * interfaces — pura: recebe os fatos, decide a faixa. Ou acha exatamente uma
 * rede plausível, ou devolve o motivo pra UI mostrar.
 *
 * Plausível = IPv4 privada; prefixo entre /24 e /30; nome fora da lista
 * [NEVER]; e interface que NÃO é a rede de internet do celular. Havendo mais
 * de uma, desempata pelo nome de AP ([AP_NAMES]).
 */
object HotspotDetector {
    /** Prefixo mínimo aceito — abaixo disso a sub-rede é grande demais para a busca. */
    const val MIN_PREFIX = 24

    /** Nomes que nunca são hotspot (loopback, links ponto-a-ponto, overlays). */
    private val NEVER = listOf("lo", "p2p", "tun", "rmnet", "ccmni", "dummy", "clat", "v4-", "ipsec", "ppp")

    /** Prefixos de nome de AP, usados para desempatar entre várias candidatas. */
    private val AP_NAMES = listOf("swlan", "softap", "ap", "wlan")

    /**
     * Every network except Wi-Fi flagged as local adds its interface name to the exclusion set,
     * and networks with no interface name add nothing.
     */
    fun detect(
        interfaces: List<LocalIpv4Interface>,
        networks: List<SystemNetwork>,
    ): HotspotLookup {
        // Interfaces que são a rede de internet do celular ficam de fora; só o
        // Wi-Fi marcado como rede local continua elegível.
        val excludedNames = networks
            .filterNot { it.transport == Transport.WIFI && it.localNetwork }
            .mapNotNull { it.interfaceName }
            .toSet()

        // Prefix must be 24 to 30 inclusive, so /23 and /31 are both rejected. Entries with the
        // same name and address collapse to one.
        val candidates = interfaces.filter { iface ->
            NEVER.none { iface.name.startsWith(it) } &&
                iface.name !in excludedNames &&
                Ipv4Subnet.isPrivate(iface.address) &&
                iface.prefixLength in MIN_PREFIX..30
        }.distinctBy { it.name to it.address }

        if (candidates.isEmpty()) {
            // Only picks the message. A private, non-excluded interface wider than /24, say /16,
            // gives the "too large" reason. Anything else gives "no hotspot".
            val hasUnsupported = interfaces.any {
                it.name !in excludedNames &&
                    Ipv4Subnet.isPrivate(it.address) &&
                    it.prefixLength < MIN_PREFIX
            }
            return HotspotLookup.Unavailable(
                if (hasUnsupported) {
                    "a rede local é grande demais para uma busca restrita (maior que /24)"
                } else {
                    "nenhuma rede de hotspot ativa neste celular (Roteador Wi-Fi desligado?)"
                }
            )
        }

        // Tie-break works only if exactly one candidate has an AP prefix. eth0 plus swlan0 picks
        // swlan0, but swlan0 plus wlan0 both match and end as Unavailable.
        val chosen = candidates.singleOrNull() ?: candidates.singleOrNull { iface ->
            AP_NAMES.any { iface.name.startsWith(it) }
        } ?: return HotspotLookup.Unavailable(
            "mais de uma rede local possível (${candidates.joinToString { it.toString() }}); configure o IP manualmente"
        )

        val subnet = chosen.subnet
            ?: return HotspotLookup.Unavailable("endereço do hotspot inválido ($chosen)")
        return HotspotLookup.Found(chosen, subnet)
    }
}
