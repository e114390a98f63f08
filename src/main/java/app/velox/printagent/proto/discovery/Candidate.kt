package app.velox.printagent.proto.discovery

import app.velox.printagent.proto.Target

/** Um host que aceitou conexão na porta de impressão, já identificado. */
data class Candidate(
    val host: String,
    val port: Int,
    val identity: DeviceIdentity,
) {
    /** O alvo de conexão deste candidato. */
    val target: Target get() = Target(host, port)
}
