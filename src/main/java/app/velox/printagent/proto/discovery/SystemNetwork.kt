package app.velox.printagent.proto.discovery

/**
 * A system network as a plain snapshot. [localNetwork] marks a local network; [ipv4] lists its
 * IPv4 interfaces.
 */
data class SystemNetwork(
    val key: String,
    val transport: Transport,
    val interfaceName: String?,
    val localNetwork: Boolean,
    val ipv4: List<LocalIpv4Interface> = emptyList(),
)
