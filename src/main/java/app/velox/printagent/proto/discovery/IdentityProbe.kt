/*
 * A single-method contract mapping a host to a DeviceIdentity; being a fun interface, it accepts
 * lambdas.
 */
package app.velox.printagent.proto.discovery

/**
 * Identifica o aparelho atrás de um host que acabou de aceitar conexão na
 * porta de impressão.
 *
 * Falha é modo normal, não exceção: um host que não responde o protocolo de
 * identidade volta sem fingerprint.
 */
fun interface IdentityProbe {
    fun identify(host: String): DeviceIdentity
}
