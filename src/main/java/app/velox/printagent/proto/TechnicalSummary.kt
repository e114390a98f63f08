/*
 * Builds the technical support summary as a fixed list of titled sections of label/value rows, all
 * read from one SupportFacts value with no other input. Each missing fact falls back to a text
 * chosen per row, so the output always has the same sections and rows in the same order. Only
 * shortId trims identifiers. sections calls it for the agent and tenant ids.
 */
package app.velox.printagent.proto

/**
 * Texto técnico para colar no suporte. Os DADOS vêm de [SupportFacts]; esta função só
 * FORMATA. Nunca inclui token/credencial/`mailboxKey`: só `agentId`/`tenantId` encurtados.
 * Como os defaults caem para "—", a seção de Impressora não afirma protocolo quando não
 * há destino.
 */
object TechnicalSummary {
    /** Vazio vira "—"; um id com mais de 12 caracteres fica nos 8 primeiros + "…". */
    fun shortId(id: String?): String =
        if (id.isNullOrBlank()) "—" else if (id.length > 12) id.take(8) + "…" else id

    /**
     * Some rows combine several facts. The email row's fallback depends on agentId: a missing
     * email with an agent set asks the user to sign in again, and without an agent it reports no
     * account. The receiving row checks desiredActive first, so false gives "pausado" even when
     * serviceRunning is true.
     */
    fun sections(f: SupportFacts): List<TechSection> = listOf(
        TechSection(title = "Conta", rows = listOf(
            TechRow("E-mail", f.accountEmail ?: if (f.agentId != null) "não disponível — entre de novo para exibir" else "nenhuma conta conectada"),
            TechRow("Ponto de impressão", f.pointName ?: "—"),
        )),
        TechSection(title = "Impressora", rows = listOf(
            TechRow("Situação", f.printerSituation ?: "—"),
            TechRow("Conexão", f.connection ?: "—"),
            TechRow("Destino", f.destination ?: "não configurada"),
            TechRow("Formato de etiqueta", when {
                // This check must come before protocolConfirmed, so a null destination shows "—"
                // even if protocolConfirmed is true.
                f.destination == null -> "—"
                f.protocolConfirmed -> "confirmado"
                else -> "ainda não confirmado"
            }),
        )),
        TechSection(title = "Conexão com o ValidaChef", rows = listOf(
            TechRow("Ambiente", f.target),
            // O rótulo amigável tem prioridade sobre o estado cru do agente.
            TechRow("Estado", f.agentLabel ?: f.agentState ?: "—"),
            TechRow("Último sinal enviado", f.heartbeatAt ?: "—"),
            TechRow("Última busca de etiquetas", f.pollAt ?: "—"),
            TechRow("Último lote", f.lastBatch ?: "—"),
        )),
        TechSection(title = "Este celular", rows = listOf(
            TechRow("Aparelho", "${f.device} · ${f.android}"),
            TechRow("Aplicativo", "${f.appVersion} (versão ${f.versionCode})"),
            TechRow("Recebimento de etiquetas", if (!f.desiredActive) "pausado" else if (f.serviceRunning) "ativo" else "parado"),
            TechRow("Agente", shortId(f.agentId)),
            TechRow("Empresa (tenant)", shortId(f.tenantId)),
        )),
    )
}
