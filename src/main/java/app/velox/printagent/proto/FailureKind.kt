/*
 * Classifies why a print attempt failed: network-printer causes, Bluetooth-printer causes, and one
 * case for a destination this sender cannot print to. Each constant carries the Portuguese text
 * shown to the user, so the label is what the operator reads and the name is what the code matches
 * on.
 */
package app.velox.printagent.proto

/** Why a print attempt failed. Each entry carries the label shown to the user. */
enum class FailureKind(val label: String) {
    // Network printer
    DNS("Nome não resolvido"),
    CONNECTION_REFUSED("Conexão recusada"),
    CONNECT_TIMEOUT("Tempo esgotado ao conectar"),
    NO_ROUTE("Sem rota até o destino"),
    CONNECT_FAILED("Falha ao conectar"),
    WRITE_TIMEOUT("Tempo esgotado ao enviar"),
    CONNECTION_LOST("Conexão interrompida durante o envio"),
    /**
     * Grouped with the network causes, but its label reports empty content, not a connection
     * problem.
     */
    INVALID_PAYLOAD("Conteúdo vazio"),
    // Bluetooth printer
    BLUETOOTH_UNAVAILABLE("Bluetooth indisponível neste celular"),
    BLUETOOTH_OFF("Bluetooth desligado"),
    PERMISSION_DENIED("Permissão de dispositivos próximos não concedida"),
    NOT_PAIRED("Impressora Bluetooth não pareada"),
    DEVICE_BUSY("Impressora Bluetooth ocupada"),
    // The destination is not one this sender can print to.
    UNSUPPORTED_DESTINATION("Destino não suportado por este envio"),
}
