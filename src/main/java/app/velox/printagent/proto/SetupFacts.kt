package app.velox.printagent.proto

/**
 * Fatos que decidem em qual passo da configuração a tela está.
 */
data class SetupFacts(
    val linked: Boolean,
    val hasDestination: Boolean,
    val confirmed: Boolean,
    val redoPrinter: Boolean = false,
    val forceLogin: Boolean = false,
)
