/*
 * The detector's answer: either the chosen interface with its subnet to scan, or a short
 * user-facing reason.
 */
package app.velox.printagent.proto.discovery

/**
 * Resultado da detecção do hotspot — ou a faixa a varrer, ou o motivo curto
 * pra mostrar ao usuário.
 */
sealed class HotspotLookup {
    data class Found(val iface: LocalIpv4Interface, val subnet: Ipv4Subnet) : HotspotLookup()
    data class Unavailable(val reason: String) : HotspotLookup()
}
