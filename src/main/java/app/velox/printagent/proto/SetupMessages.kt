/*
 * Maps raw server error messages from the confirmation and login steps to fixed Portuguese texts
 * for the user, by substring matching. Each function is a when chain where the first matching
 * branch wins, so the order of branches decides the text when a message contains several keys.
 */
package app.velox.printagent.proto

/**
 * Traduz as mensagens de erro do servidor em textos para o usuário.
 */
object SetupMessages {
    /**
     * Every branch except the sign-in-again one says the label came out correct. A message that
     * matches nothing gets the try-again-later text.
     */
    fun confirmFailure(serverMessage: String): String = when {
        serverMessage.contains("desligado neste servidor", ignoreCase = true) ->
            "A etiqueta saiu correta, mas o ValidaChef ainda não liberou a impressão por este celular. Conclua a confirmação mais tarde."

        serverMessage.contains("Sem conexão", ignoreCase = true) ->
            "A etiqueta saiu correta, mas não foi possível falar com o ValidaChef. Verifique a Internet e tente de novo."

        serverMessage.contains("Registre o agente", ignoreCase = true) ->
            "Este celular precisa entrar de novo na conta ValidaChef."

        else ->
            "A etiqueta saiu correta, mas o ValidaChef não confirmou agora. Tente de novo em alguns minutos."
    }

    /**
     * targetLabel changes only the wrong-credentials text, which then names the environment. When
     * it is null, that text stays generic.
     */
    fun loginFailure(
        serverMessage: String,
        targetLabel: String? = null,
    ): String = when {
        serverMessage.contains("credenciais inválidas", ignoreCase = true) ->
            if (targetLabel == null) {
                "E-mail ou senha incorretos."
            } else {
                "E-mail ou senha incorretos para o ambiente $targetLabel."
            }

        serverMessage.contains("e-mail não confirmado", ignoreCase = true) ->
            "Este e-mail ainda não foi confirmado no ValidaChef. Abra o e-mail de confirmação ou fale com o suporte."

        serverMessage.contains("excesso de tentativas", ignoreCase = true) ->
            "Muitas tentativas seguidas. Aguarde alguns minutos antes de tentar de novo."

        serverMessage.contains("chave pública", ignoreCase = true) ->
            "Este aplicativo está com a configuração do ValidaChef inválida. Fale com o suporte."

        // The "HTTP 5" prefix matches any 5xx status in the refused-enrollment message, such as
        // "HTTP 503", without listing each code.
        serverMessage.contains("Login indisponível", ignoreCase = true) ||
            serverMessage.contains("Enrollment recusado (HTTP 5", ignoreCase = true) ->
            "O ValidaChef está fora do ar agora. Tente de novo em alguns minutos."

        serverMessage.contains("desligado neste servidor", ignoreCase = true) ->
            "O ValidaChef ainda não liberou a impressão pelo celular para esta conta. Fale com o suporte."

        // This TLS branch must stay above the plain no-connection check below. Otherwise a TLS
        // failure would get the generic no-Internet text.
        serverMessage.contains("Sem conexão", ignoreCase = true) &&
            serverMessage.contains(": tls:", ignoreCase = true) ->
            "Não foi possível abrir uma conexão segura com o ValidaChef. Confira a data e a hora do celular e se a rede Wi-Fi não pede login."

        serverMessage.contains("Sem conexão", ignoreCase = true) ->
            "Sem conexão com a Internet. Verifique os dados móveis e tente de novo."

        serverMessage.contains("Limite de agentes", ignoreCase = true) ->
            "O plano desta conta não permite mais aparelhos de impressão. Fale com o suporte."

        // A 401 refusal gets a sign-in-again text. The "HTTP 5" check above never catches it,
        // because that check needs a 5 right after "HTTP".
        serverMessage.contains("Enrollment recusado (HTTP 401)", ignoreCase = true) ->
            "A conta entrou, mas o ValidaChef não aceitou a sessão. Entre de novo; se repetir, fale com o suporte."

        // The "403" check needs no ignoreCase because digits have no case.
        serverMessage.contains("permission", ignoreCase = true) ||
            serverMessage.contains("Forbidden", ignoreCase = true) ||
            serverMessage.contains("403") ->
            "Esta conta não tem permissão para instalar impressoras. Peça ao responsável do restaurante."

        // An unexpected-response message and a 404 refusal both get the same incompatible-version
        // text.
        serverMessage.contains("Resposta inesperada do servidor", ignoreCase = true) ||
            serverMessage.contains("Enrollment recusado (HTTP 404)", ignoreCase = true) ->
            "Esta versão do aplicativo não é compatível com o servidor do ValidaChef. Fale com o suporte."

        else ->
            "Não foi possível entrar agora. Tente de novo em alguns minutos."
    }
}
