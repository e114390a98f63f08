/*
 * Enumerates the agent's observable states, each pairing a Portuguese UI label with a terminal
 * flag.
 */
package app.velox.printagent.proto.cloud

/**
 * Estado observável do agente, com o rótulo mostrado na UI. [terminal]
 * marca os estados em que o agente não tenta de novo sozinho.
 */
enum class AgentState(val label: String, val terminal: Boolean) {
    STOPPED("Parado", false),
    CONNECTING("Conectando ao Cloud…", false),
    WAITING("Conectado ao Cloud — aguardando trabalhos", false),
    PROCESSING("Processando trabalho", false),
    /**
     * OFFLINE and SERVER_ERROR are not terminal, which matches their labels saying the agent will
     * try again.
     */
    OFFLINE("Sem conexão com o Cloud — tentando de novo", false),
    SERVER_ERROR("O Cloud respondeu com erro — tentando de novo", false),
    /**
     * This entry and the three after it are the only terminal states.
     */
    CREDENTIALS_INVALID("Credencial inválida — registre o agente de novo", true),
    NOT_ENROLLED("Agente não registrado neste alvo", true),
    PROTOCOL_NOT_CONFIRMED("Protocolo não confirmado — faça o teste de impressão e confirme", true),
    CONTRACT_DISABLED("Print Agent Android desligado neste servidor", true),
}
