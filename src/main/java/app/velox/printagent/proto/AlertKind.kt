/*
 * Fixed operator alerts, each pairing a notification title with its body text in Portuguese.
 * ServiceNotifications and AlertTracker decide which one applies.
 */
package app.velox.printagent.proto

/**
 * Alerts raised to the operator, with their title and text.
 */
enum class AlertKind(val title: String, val text: String) {
    CREDENTIALS_REVOKED(
        title = "Recebimento interrompido",
        text = "Este celular foi desvinculado do ValidaChef. Abra o ValidaChef Print e entre de novo.",
    ),
    CONFIRM_PRINTER(
        title = "Impressora precisa de confirmação",
        text = "Abra o ValidaChef Print e imprima uma etiqueta de teste para confirmar a impressora.",
    ),
    /**
     * Its text warns that a label may be incomplete and tells the operator to check before
     * reprinting by hand.
     */
    UNCERTAIN_PRINT(
        title = "Confira a impressora",
        text = "Uma etiqueta pode não ter saído completa. Confira antes de imprimir de novo — o aplicativo não reimprime sozinho.",
    ),
    NOT_ENABLED(
        title = "Impressão pelo celular não liberada",
        text = "O ValidaChef ainda não liberou a impressão por este celular. O aplicativo tenta de novo a cada 5 minutos.",
    ),
}
