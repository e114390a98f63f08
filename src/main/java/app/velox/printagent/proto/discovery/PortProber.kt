package app.velox.printagent.proto.discovery

/**
 * O que a descoberta precisa saber de um endereço: a porta abre ou não.
 */
fun interface PortProber {
    /** `true` se o host atende na porta. */
    fun isOpen(host: String, port: Int): Boolean
}
