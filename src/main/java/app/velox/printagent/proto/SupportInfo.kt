/*
 * Builds a plain-text support report from a SupportFacts value, one labelled line per fact in a
 * fixed order, putting a placeholder wherever a nullable fact is null. Only the printer connection
 * line is left out when its fact is absent.
 */
package app.velox.printagent.proto

/**
 * O texto do pacote de suporte.
 */
object SupportInfo {

    fun text(f: SupportFacts): String = buildString {
        appendLine("Exemplo Impressão — informações para o suporte")
        appendLine("App: ${f.appVersion} (versionCode ${f.versionCode})")
        appendLine("Conta: ${f.accountEmail ?: "e-mail não disponível"}")
        appendLine("Aparelho: ${f.device} · ${f.android}")
        appendLine("Ambiente: ${f.target}")
        appendLine("Agente: ${f.agentId ?: "não vinculado"}")
        appendLine("Tenant: ${f.tenantId ?: "—"}")
        appendLine("Ponto: ${f.pointName ?: "—"}")
        appendLine(
            "Impressora: ${f.destination ?: "não configurada"} · protocolo " +
                f.protocolConfirmed.yn("confirmado", "não confirmado"),
        )
        // Unlike the other optional facts, a null connection drops the whole line.
        f.connection?.let { appendLine("Conexão com a impressora: $it") }
        appendLine("Situação da impressora: ${f.printerSituation ?: "—"}")
        appendLine(
            "Serviço: ${f.serviceRunning.yn("ativo", "parado")}" +
                (if (!f.desiredActive) " (pausado pelo operador)" else ""),
        )
        appendLine("Agente Cloud: ${f.agentState ?: "—"}")
        appendLine("Estado do agente: ${f.agentLabel ?: "—"}")
        appendLine("Último sinal enviado: ${f.heartbeatAt ?: "—"}")
        appendLine("Última busca de etiquetas: ${f.pollAt ?: "—"}")
        appendLine("Último lote: ${f.lastBatch ?: "—"}")
        // append, not appendLine, so the report has no trailing line break.
        append("Tela: ${f.homePriority ?: "—"}")
    }

    private fun Boolean.yn(yes: String, no: String) = if (this) yes else no
}
