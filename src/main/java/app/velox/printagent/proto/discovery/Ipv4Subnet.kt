/*
 * Represents an IPv4 subnet as a 32-bit network value plus a prefix length, and converts between
 * dotted strings and Ints. Membership tests, host listing and host-part transfer all use the same
 * mask derived from the prefix.
 */
package app.velox.printagent.proto.discovery

/**
 * Uma rede IPv4 que o aparelho enxerga: endereço de rede e tamanho do prefixo.
 */
data class Ipv4Subnet(val network: Int, val prefixLength: Int) {

    /**
     * Prefix 0 is handled separately because the JVM takes shift distances mod 32, so -1 shl 32
     * would stay -1. For /24 the mask is -1 shl 8, which is 255.255.255.0.
     */
    private val mask: Int get() = if (prefixLength == 0) 0 else -1 shl (32 - prefixLength)

    /** Quantidade de *hosts sondáveis* (exclui endereço de rede e broadcast). */
    val hostCount: Int
        get() = if (prefixLength >= 31) 0 else (1 shl (32 - prefixLength)) - 2

    fun contains(address: String): Boolean {
        val ip = parse(address) ?: return false
        return (ip and mask) == network
    }

    /**
     * Hosts a sondar, em ordem crescente, ignorando os [exclude].
     */
    fun hosts(exclude: Set<String> = emptySet()): List<String> {
        if (hostCount <= 0) return emptyList()
        return (1..hostCount)
            .map { offset -> format(network + offset) }
            .filterNot { it in exclude }
    }

    /**
     * A parte de *host* de [address] aplicada a esta sub-rede, ou `null` se
     * ela não for um host válido aqui.
     */
    fun withHostPartOf(address: String): String? {
        val ip = parse(address) ?: return null
        val host = ip and mask.inv()
        if (host <= 0 || host > hostCount) return null
        return format(network or host)
    }

    val label: String get() = "${format(network)}/$prefixLength"

    companion object {

        /**
         * Requires exactly four dot-separated groups of one to three digits, each at most 255.
         * First octets of 128 and above produce negative Ints; callers only combine them with bit
         * operations.
         */
        fun parse(address: String): Int? {
            val parts = address.trim().split(".")
            if (parts.size != 4) return null
            var value = 0
            for (part in parts) {
                if (part.isEmpty() || part.length > 3 || part.any { it !in '0'..'9' }) return null
                val octet = part.toInt()
                if (octet > 255) return null
                value = (value shl 8) or octet
            }
            return value
        }

        fun of(address: String, prefixLength: Int): Ipv4Subnet? {
            if (prefixLength !in 0..32) return null
            val ip = parse(address) ?: return null
            val mask = if (prefixLength == 0) 0 else -1 shl (32 - prefixLength)
            return Ipv4Subnet(ip and mask, prefixLength)
        }

        fun format(ip: Int): String = buildString {
            append((ip ushr 24) and 0xFF); append('.')
            append((ip ushr 16) and 0xFF); append('.')
            append((ip ushr 8) and 0xFF); append('.')
            append(ip and 0xFF)
        }

        /** RFC 1918. */
        fun isPrivate(address: String): Boolean {
            val ip = parse(address) ?: return false
            val first = (ip ushr 24) and 0xFF
            val second = (ip ushr 16) and 0xFF
            return first == 10 ||
                (first == 172 && second in 16..31) ||
                (first == 192 && second == 168)
        }
    }
}
