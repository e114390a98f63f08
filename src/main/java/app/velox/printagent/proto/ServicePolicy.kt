package app.velox.printagent.proto

import app.velox.printagent.proto.cloud.AgentState

/**
 * Regras de execução do agente como serviço, independentes de plataforma.
 */
object ServicePolicy {

    /** Estados que só um humano resolve. */
    fun needsOperator(state: AgentState?): Boolean = when (state) {
        AgentState.CREDENTIALS_INVALID,
        AgentState.NOT_ENROLLED,
        AgentState.PROTOCOL_NOT_CONFIRMED -> true
        else -> false
    }

    /**
     * Pausa longa entre tentativas para estados que não se resolvem logo.
     * `null` = siga o backoff normal; não-null = espere este tempo antes de tentar de novo.
     */
    fun retryLaterMs(state: AgentState?): Long? = when (state) {
        AgentState.CONTRACT_DISABLED -> NOT_ENABLED_RETRY_MS
        else -> null
    }

    /**
     * Segura a CPU acordada enquanto o serviço roda e o aparelho está no carregador
     * ou isento da otimização de bateria.
     */
    fun holdWakeLock(serviceRunning: Boolean, charging: Boolean, batteryExempt: Boolean = false): Boolean =
        serviceRunning && (charging || batteryExempt)

    /** Roda quando o cliente quer o agente ligado e há sessão vinculada. */
    fun shouldRun(desiredActive: Boolean, linked: Boolean): Boolean = desiredActive && linked

    /** 5 min. */
    const val NOT_ENABLED_RETRY_MS: Long = 5 * 60 * 1000L
}
