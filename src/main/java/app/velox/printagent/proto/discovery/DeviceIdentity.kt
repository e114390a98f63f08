/*
 * Holds a probe's outcome: a nullable fingerprint, whose presence alone makes it identified, plus
 * a description always shown to the user.
 */
package app.velox.printagent.proto.discovery

/**
 * Resultado do probe de identidade: um fingerprint opaco e um rótulo humano
 * pra UI.
 *
 * [fingerprint] é a chave do aparelho. Um host sem identidade reconhecida
 * (ESC/POS genérico, raw socket puro) não inventa fingerprint: fica null.
 */
data class DeviceIdentity(
    val fingerprint: String?,
    val description: String,
) {
    val identified: Boolean get() = fingerprint != null
}
