package app.velox.printagent.proto

import app.velox.printagent.proto.cloud.AgentState
import app.velox.printagent.proto.cloud.SessionSnapshot

/**
 * Textos e decisões das notificações do serviço, sem dependências de plataforma.
 */
object ServiceNotifications {

    const val APP_NAME = "Etiquetor Agente"

    /** O texto fixo da notificação em andamento, conforme o estado da sessão. */
    fun ongoing(s: SessionSnapshot?): OngoingText {
        val estado = when (s?.state) {
            null, AgentState.STOPPED, AgentState.CONNECTING -> "Conectando ao Etiquetor…"
            AgentState.WAITING -> "Pronto para receber etiquetas"
            AgentState.PROCESSING -> "Imprimindo etiqueta…"
            AgentState.OFFLINE -> "Sem Internet — tentando reconectar"
            AgentState.SERVER_ERROR -> "O Etiquetor não respondeu — tentando de novo"
            AgentState.PROTOCOL_NOT_CONFIRMED -> "Impressora precisa de confirmação"
            AgentState.CREDENTIALS_INVALID, AgentState.NOT_ENROLLED -> "Celular desvinculado — abra o aplicativo"
            AgentState.CONTRACT_DISABLED -> "Impressão pelo celular não liberada — tentando de novo"
        }
        return OngoingText(title = "$APP_NAME — recebendo etiquetas", text = estado)
    }

    /**
     * O alerta a exibir na passagem de [prev] para [now]:
     *  - surgiu uma nova impressão incerta;
     *  - a sessão entrou num estado que pede ação do usuário.
     * `null` = sem alerta; as demais mudanças ficam só na notificação fixa.
     */
    fun alertFor(prev: SessionSnapshot?, now: SessionSnapshot): AlertKind? {
        if ((now.uncertainJobIds - (prev?.uncertainJobIds ?: emptySet())).isNotEmpty()) {
            return AlertKind.UNCERTAIN_PRINT
        }
        if (prev?.state == now.state) return null
        return when (now.state) {
            AgentState.PROTOCOL_NOT_CONFIRMED -> AlertKind.CONFIRM_PRINTER
            AgentState.CREDENTIALS_INVALID, AgentState.NOT_ENROLLED -> AlertKind.CREDENTIALS_REVOKED
            AgentState.CONTRACT_DISABLED -> AlertKind.NOT_ENABLED
            else -> null // demais estados: sem alerta
        }
    }
}
