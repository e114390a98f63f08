/*
 * Enumerates agent lifecycle, printer, print-job and print-check events as plain constants with no
 * extra data.
 */
package app.velox.printagent.proto.cloud

/** Eventos do agente. */
enum class AgentEvent {
    AGENT_STARTED, AGENT_STOPPED,
    PRINTER_READY, PRINTER_ERROR, PRINTER_DISCONNECTED,
    PRINT_STARTED, PRINT_FINISHED, PRINT_FAILED,
    PRINT_CHECK_RESULT, PRINT_CHECK_RECEIVED,
}
