/*
 * Holds a printer's address as either a TCP target or a Bluetooth address with a display label,
 * each giving its connection kind, cloud name and log text. Bluetooth endpoints are made only
 * through of, which normalizes the address and cleans the name.
 */
package app.velox.printagent.proto

/**
 * Onde a impressora está: host e porta (Wi-Fi) ou endereço Bluetooth.
 *
 * O endereço Bluetooth não vai inteiro pra cloud: só o sufixo entra no nome
 * exibido.
 */
sealed class PrinterEndpoint {
    abstract val kind: ConnectionKind
    /** Nome desta impressora como vai pra cloud. */
    abstract fun cloudName(): String

    data class Tcp(val target: Target) : PrinterEndpoint() {
        override val kind = ConnectionKind.WIFI
        /**
         * Unlike Bluetooth, the full host and port go into the cloud name.
         */
        override fun cloudName() = "${target.host}:${target.port}"
        override fun toString() = target.toString()
    }

    /** Igualdade só pelo endereço; o nome é apenas rótulo. */
    class Bluetooth private constructor(val address: String, val name: String) : PrinterEndpoint() {
        override val kind = ConnectionKind.BLUETOOTH
        override fun cloudName() = "Bluetooth · $name ($suffix)"
        val suffix: String get() = BluetoothIds.suffix(address)
        override fun toString() = "Bluetooth $name ($suffix)"
        /**
         * Same normalized address with different names is equal and hashes alike.
         */
        override fun equals(other: Any?) = other is Bluetooth && other.address == address
        override fun hashCode() = address.hashCode()

        companion object {
            const val MAX_NAME = 40
            const val DEFAULT_NAME = "Impressora Bluetooth"

            fun of(address: String?, name: String?): Bluetooth? {
                // A rejected address gives null, so no Bluetooth endpoint is made.
                val a = BluetoothIds.normalize(address) ?: return null
                // Each run of CR, LF or pipe becomes one space, then the name is cut to 40
                // characters; null or blank falls back to DEFAULT_NAME. Example: "  A|\nB "
                // becomes "A B".
                val n = name?.trim()
                    ?.replace(Regex("[\\r\\n|]+"), " ")?.take(MAX_NAME)
                    ?.takeIf { it.isNotBlank() } ?: DEFAULT_NAME
                return Bluetooth(a, n)
            }
        }
    }
}
