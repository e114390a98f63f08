/*
 * Matches a page title against a fixed list of known print-server signatures.
 */
package app.velox.printagent.proto.discovery

/**
 * Assinaturas conhecidas de servidores de impressão, reconhecidas pelo título
 * da página que o aparelho serve.
 */
object KnownPrintServers {

    class Signature(
        /** Identificador da assinatura. */
        val fingerprint: String,
        /** Nome do aparelho. */
        val model: String,
        /**
         * Título da página do aparelho, comparado sem diferenciar maiúsculas
         * de minúsculas.
         */
        private val title: String
    ) {
        /**
         * A null title never matches. Surrounding whitespace is trimmed before the
         * case-insensitive comparison.
         */
        fun matches(pageTitle: String?): Boolean =
            pageTitle != null && pageTitle.trim().equals(title, ignoreCase = true)
    }

    val ALL: List<Signature> = listOf(
        Signature(
            fingerprint = "http-title:network printer server",
            model = "Print Server LOYALTY-SECU NP330NW",
            title = "Network printer server"
        )
    )

    /**
     * Returns the first matching signature in list order, or null when none matches.
     */
    fun match(pageTitle: String?): Signature? = ALL.firstOrNull { it.matches(pageTitle) }
}
