/*
 * Collects Android's view of the device's networks and local IPv4 interfaces, turns it into the
 * plain discovery types, and passes it to RouteSelector and HotspotDetector, which make the
 * decisions. networks() is the base snapshot. systemNetworks() adds link properties to each entry
 * and keeps the Network beside its SystemNetwork, so a dialer can be built once a choice is made.
 * localInterfaces() reads java.net interfaces on its own. hotspot, hotspotDialer and wifiRoute
 * join these sources, while brief and describe render them as status text. Nothing is cached, so
 * every call queries the system again and two calls can see different network sets.
 */
package app.velox.printagent.proto

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import app.velox.printagent.proto.discovery.HotspotDetector
import app.velox.printagent.proto.discovery.HotspotLookup
import app.velox.printagent.proto.discovery.LocalIpv4Interface
import app.velox.printagent.proto.discovery.RouteSelector
import app.velox.printagent.proto.discovery.SystemNetwork
import app.velox.printagent.proto.discovery.Transport
import java.net.Inet4Address
import java.net.NetworkInterface

/**
 * Ponte entre o Android (ConnectivityManager / NetworkInterface) e a lógica de rotas e redes
 * em [app.velox.printagent.proto.discovery]. As decisões de rota ficam em [RouteSelector] e
 * [HotspotDetector]; este arquivo só COLETA os fatos do sistema e os entrega a elas.
 */
object NetworkSupport {

    /** Valor de NET_CAPABILITY_LOCAL_NETWORK, lido pela lista bruta de capabilities. */
    private const val CAPABILITY_LOCAL_NETWORK = 36

    // ---------------------------------------------------------------------------------------
    // Captura das redes do sistema.
    // ---------------------------------------------------------------------------------------

    /** Todas as redes conhecidas que têm capabilities, com as capabilities coladas. */
    private fun networks(context: Context): List<Pair<Network, NetworkCapabilities>> {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // The suppression covers the deprecated allNetworks read. Networks whose capabilities come
        // back null are dropped, so every pair carries non-null capabilities.
        @Suppress("DEPRECATION")
        return cm.allNetworks.mapNotNull { network ->
            cm.getNetworkCapabilities(network)?.let { network to it }
        }
    }

    /**
     * Rede local entregue pelo sistema: Wi-Fi SEM internet (hotspot). Em API 31+ a capability
     * de rede local, quando presente, diz o mesmo de forma direta.
     */
    private fun isLocalNetwork(caps: NetworkCapabilities): Boolean {
        if (!caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) return false
        // Non-Wi-Fi transports were already rejected above. On API 31+, the raw capability list
        // can confirm a local network directly; otherwise the result falls back to "no INTERNET
        // capability". For example, Wi-Fi without INTERNET gives true, and Wi-Fi with INTERNET and
        // no local capability gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
            caps.capabilities.contains(CAPABILITY_LOCAL_NETWORK)
        ) {
            return true
        }
        return !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    /** [SystemNetwork]s já traduzidos, mantendo o [Network] para montar o [Dialer]. */
    private fun systemNetworks(context: Context): List<Pair<Network, SystemNetwork>> {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // This calls networks() again, so it takes a fresh snapshot rather than reusing one taken
        // by the caller.
        return networks(context).map { (network, caps) ->
            val lp = cm.getLinkProperties(network)
            val interfaceName = lp?.interfaceName
            // Only IPv4 link addresses are kept. With no link properties the list is empty, and a
            // missing interface name is recorded as "?".
            val localIps = lp?.linkAddresses.orEmpty().mapNotNull { la ->
                val v4 = la.address as? Inet4Address ?: return@mapNotNull null
                v4.hostAddress?.let { LocalIpv4Interface(interfaceName ?: "?", it, la.prefixLength) }
            }
            network to SystemNetwork(
                network.toString(),
                transportOf(caps),
                interfaceName,
                isLocalNetwork(caps),
                localIps,
            )
        }
    }

    /** Interfaces IPv4 locais ATIVAS, não-loopback, vistas pelo NetworkInterface (hotspot, ap0, etc.). */
    fun localInterfaces(): List<LocalIpv4Interface> {
        // A null enumeration and a thrown exception both become an empty list, so callers get no
        // interfaces instead of an error.
        val ifaces = try {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        } catch (e: Exception) {
            emptyList()
        }
        return ifaces.flatMap { iface ->
            val active = try {
                // Reading the interface state can throw, and such an interface is treated as
                // inactive and skipped.
                iface.isUp && !iface.isLoopback
            } catch (e: Exception) {
                false
            }
            if (!active) {
                emptyList()
            } else {
                iface.interfaceAddresses.orEmpty().mapNotNull { ia ->
                    val v4 = ia.address as? Inet4Address ?: return@mapNotNull null
                    // The prefix length is widened from Short to Int, so a /24 address is stored
                    // with 24.
                    v4.hostAddress?.let { LocalIpv4Interface(iface.name, it, ia.networkPrefixLength.toInt()) }
                }
            }
        }
    }

    /**
     * HotspotDetector receives both views: interfaces seen by java.net and networks seen by
     * ConnectivityManager.
     */
    fun hotspot(context: Context): HotspotLookup =
        HotspotDetector.detect(
            localInterfaces(),
            systemNetworks(context).map { it.second },
        )

    // ---------------------------------------------------------------------------------------
    // Dialers.
    // ---------------------------------------------------------------------------------------

    /**
     * Dialer que OBRIGA o passador a sair pela interface do hotspot. Se o hotspot não aparece como
     * Network do sistema, usa o padrão — sem inventar rota.
     */
    fun hotspotDialer(context: Context, lookup: HotspotLookup.Found): Dialer {
        // The match is by interface name only, so a hotspot interface with no SystemNetwork of the
        // same interfaceName (or with a null name) falls back to SystemDialer.
        val network = systemNetworks(context)
            .firstOrNull { it.second.interfaceName == lookup.iface.name }
            ?.first ?: return SystemDialer
        return BoundNetworkDialer(network)
    }

    fun wifiRoute(context: Context, host: String): WifiRoute {
        val nets = systemNetworks(context)
        fun networkOf(key: String): Pair<Network, SystemNetwork>? = nets.firstOrNull { it.second.key == key }
        // RouteSelector sees only the SystemNetwork values. Its chosen key, which is
        // network.toString(), is looked up in nets to recover the Network for the dialer.
        return when (val choice = RouteSelector.forWifi(host, nets.map { it.second })) {
            is RouteSelector.Choice.Network -> {
                val n = networkOf(choice.key)!!
                WifiRoute.Bound(BoundNetworkDialer(n.first), "wifi-forçado(${n.second.interfaceName ?: "?"})")
            }
            is RouteSelector.Choice.Legacy -> {
                // Here the key may not match any network, and that case becomes a refusal rather
                // than a fallback to the default route.
                val n = choice.key?.let { networkOf(it) }
                if (n != null) {
                    WifiRoute.Bound(BoundNetworkDialer(n.first), "wifi-forçado")
                } else {
                    WifiRoute.Refused("Rota 'Forçar Wi-Fi' escolhida, mas não há rede Wi-Fi ativa. Nada foi enviado.")
                }
            }
            is RouteSelector.Choice.NoWifiContains ->
                WifiRoute.Refused(
                    "Rota 'Forçar Wi-Fi': nenhuma rede Wi-Fi do celular contém ${choice.host}. " +
                        "Nada foi enviado. Use 'Padrão do sistema' ou confira o IP.",
                )
        }
    }

    /**
     * Each wifiRoute result is either a dialer with a screen label or a refusal message, and
     * callers must handle both.
     */
    sealed class WifiRoute {
        data class Bound(val dialer: Dialer, val label: String) : WifiRoute()
        data class Refused(val message: String) : WifiRoute()
    }

    // ---------------------------------------------------------------------------------------
    // Descrição humana, para a tela.
    // ---------------------------------------------------------------------------------------

    fun brief(context: Context): String {
        // The "(sem Internet)" tag depends on VALIDATED rather than INTERNET. For example, a Wi-Fi
        // network plus a validated cellular network gives "redes=WIFI(sem Internet)+CELULAR".
        val nets = networks(context)
        if (nets.isEmpty()) return "redes=nenhuma"
        return "redes=" + nets.joinToString("+") { (_, caps) ->
            val internet = if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) "" else "(sem Internet)"
            "${transportName(caps)}$internet"
        }
    }

    /** Transporte em texto, nos MESMOS nomes do [describe] (WIFI/CELULAR/ETHERNET/VPN/OUTRA). */
    internal fun transportName(caps: NetworkCapabilities): String = when {
        // The first matching transport wins, so a network with both WIFI and VPN transports
        // reports WIFI.
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "CELULAR"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
        else -> "OUTRA"
    }

    /**
     * Prints each system network with its flags, then the active interfaces with their addresses,
     * then the hotspot result.
     */
    fun describe(context: Context): String = buildString {
        append("Redes do sistema (")
        val nets = networks(context)
        // The two snapshots are taken separately. A network present in nets but missing from this
        // map prints "?" as its interface and local=false.
        val systemByNetwork = systemNetworks(context).toMap()
        append(nets.size).append("):\n")
        for ((network, caps) in nets) {
            val sn = systemByNetwork[network]
            appendLine(
                "  - ${transportName(caps)}" +
                    " | Internet=${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)}" +
                    " | validada=${caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}" +
                    " | if=${sn?.interfaceName ?: "?"}" +
                    " | local=${sn?.localNetwork == true}",
            )
        }
        appendLine("Interfaces locais:")
        // This is the same guarded enumeration as localInterfaces, but the listing below works on
        // raw interfaces and keeps every address family.
        val ifaces = try {
            NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
        } catch (e: Exception) {
            emptyList()
        }
        var any = false
        // Sorting by name keeps the screen order stable between calls.
        for (iface in ifaces.sortedBy { it.name }) {
            val active = try {
                iface.isUp && !iface.isLoopback
            } catch (e: Exception) {
                false
            }
            if (!active) continue
            // IPv6 addresses are included here, and the scope suffix is cut off. For example,
            // "fe80::1%wlan0" with prefix 64 becomes "fe80::1/64".
            val addrs = iface.interfaceAddresses.orEmpty().mapNotNull { ia ->
                ia.address?.hostAddress?.substringBefore('%')?.let { "$it/${ia.networkPrefixLength}" }
            }
            if (addrs.isEmpty()) continue
            any = true
            appendLine("  - ${iface.name}: ${addrs.joinToString(", ")}")
        }
        // The "any" flag is set only by an active interface that has at least one address, so
        // active interfaces with no addresses still lead to this line.
        if (!any) appendLine("  (nenhuma interface ativa)")
        append("Hotspot: ")
        // This runs a full hotspot detection, so the text reflects a third query of the system.
        append(
            when (val h = hotspot(context)) {
                is HotspotLookup.Found -> "${h.iface.name}, rede ${h.subnet.label}"
                is HotspotLookup.Unavailable -> "não encontrado (${h.reason})"
            },
        )
    }.trimEnd()

    /**
     * The order matches transportName, so the screen text and the Transport value agree for
     * networks with several transports.
     */
    private fun transportOf(caps: NetworkCapabilities) = when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> Transport.WIFI
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> Transport.CELLULAR
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> Transport.ETHERNET
        caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> Transport.VPN
        else -> Transport.OTHER
    }
}
