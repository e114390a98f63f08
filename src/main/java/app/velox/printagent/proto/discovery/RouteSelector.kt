/*
 * Chooses the Wi-Fi network to bind for a host: the one whose IPv4 subnet contains it, or a
 * fallback choice.
 */
package app.velox.printagent.proto.discovery

object RouteSelector {
    sealed class Choice {
        data class Network(val key: String) : Choice()

        data class NoWifiContains(val host: String) : Choice()

        data class Legacy(val key: String?) : Choice()
    }

    fun forWifi(host: String, networks: List<SystemNetwork>): Choice {
        val wifi = networks.filter { it.transport == Transport.WIFI }
        // If Ipv4Subnet.parse rejects the host, no subnet match is tried and the first Wi-Fi
        // network's key, or null, is used.
        return if (Ipv4Subnet.parse(host) != null) {
            val on = wifi.firstOrNull { n ->
                n.ipv4.any { it.subnet?.contains(host) == true }
            }
            if (on != null) Choice.Network(on.key) else Choice.NoWifiContains(host)
        } else {
            Choice.Legacy(wifi.firstOrNull()?.key)
        }
    }
}
