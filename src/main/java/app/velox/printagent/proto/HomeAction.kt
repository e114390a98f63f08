/*
 * Enumerates the actions the home screen can offer: signing in, choosing, setting up, locating and
 * test-printing the printer, reconnecting and retrying, acknowledging uncertain prints, and
 * Bluetooth or permission prompts. Each constant carries its Portuguese button label.
 */
package app.velox.printagent.proto

/** Actions the home screen can offer. Each entry carries the button's label. */
enum class HomeAction(val label: String) {
    LOGIN("Entrar no ValidaChef"),
    RELOGIN("Entrar novamente"),
    CHOOSE_PRINTER("Escolher a impressora"),
    SETUP_PRINTER("Configurar a impressora"),
    LOCATE_PRINTER("Procurar a impressora"),
    CONFIRM_PRINTER("Imprimir etiqueta de teste"),
    CONNECT("Voltar a receber etiquetas"),
    RETRY("Tentar agora"),
    RECHECK_PRINTER("Verificar a impressora"),
    ACK_UNCERTAIN("Já conferi a impressora"),
    ENABLE_BLUETOOTH("Ativar Bluetooth"),
    ALLOW_NEARBY("Permitir dispositivos próximos");
}
