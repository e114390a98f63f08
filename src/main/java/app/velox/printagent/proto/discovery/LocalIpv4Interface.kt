/*
 * Describes one local IPv4 interface and derives its subnet.
 */
package app.velox.printagent.proto.discovery

/** Uma interface de rede ativa do aparelho, em IPv4. */
data class LocalIpv4Interface(
    /** Nome do sistema (`wlan0`, `wlan1`, `p2p0`...). */
    val name: String,
    /** O IP deste aparelho nesta interface. */
    val address: String,
    val prefixLength: Int
) {
    /**
     * Null when the prefix is outside 0..32 or the address does not parse.
     */
    val subnet: Ipv4Subnet? get() = Ipv4Subnet.of(address, prefixLength)

    override fun toString(): String = "$name ${address}/$prefixLength"
}
