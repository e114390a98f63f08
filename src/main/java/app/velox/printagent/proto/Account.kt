/*
 * Turns the stored e-mail and link flag into the account text the UI shows, and holds the fixed
 * copy for the switch and sign-out confirmations. view picks one of three states in order (not
 * linked, linked without a usable e-mail, linked with one) and reuses initial for the avatar
 * letter. AccountActions and showAccount render the result.
 */
package app.velox.printagent.proto

/**
 * Account copy kept in one place so the tiles, dialogs and status reads agree
 * about what the operator is logged into. When the e-mail is absent the card
 * falls back to a neutral label rather than inventing one.
 */
object Account {
    const val SWITCH_TITLE = "Entrar com outra conta?"
    const val SWITCH_MESSAGE =
        "Você vai informar o e-mail e a senha da outra conta. " +
            "Enquanto isso, as etiquetas continuam chegando pela conta atual."

    const val SIGN_OUT_TITLE = "Deslogar desta conta?"
    const val SIGN_OUT_MESSAGE =
        "Este celular deixa de receber etiquetas e será preciso entrar de novo. " +
            "A impressora cadastrada no ValidaChef continua lá; para encerrá-la, " +
            "o responsável desativa o ponto no painel."

    /** First alphanumeric character uppercased, or "" for blank/no-letter input. */
    fun initial(email: String?): String {
        // Blank or null input returns early. For example "  .9ana@x" skips the dot and yields "9",
        // while "--" yields "".
        val trimmed = email?.trim() ?: return ""
        val ch = trimmed.firstOrNull { it.isLetterOrDigit() } ?: return ""
        return ch.uppercaseChar().toString()
    }

    fun view(email: String?, linked: Boolean): AccountView {
        val known = email?.trim()?.takeIf { it.isNotEmpty() }
        return when {
            // This case is checked first, so an e-mail left over from an earlier link is ignored
            // once linked is false.
            !linked -> AccountView(
                initial = "",
                showLoginIcon = true,
                title = "Nenhuma conta conectada",
                hint = "Entre com a sua conta do ValidaChef para começar.",
                emailKnown = false,
            )
            // Reached for a null, empty or whitespace-only e-mail. The title stays generic and the
            // login icon stands in for the letter.
            known == null -> AccountView(
                initial = "",
                showLoginIcon = true,
                title = "Conta conectada",
                hint = "O e-mail não está disponível neste celular. Toque em " +
                    "\"Trocar\" ou entre de novo para vê-lo aqui.",
                emailKnown = false,
            )
            else -> AccountView(
                initial = initial(known),
                showLoginIcon = initial(known).isEmpty(),
                title = known,
                hint = "Conta do ValidaChef conectada neste celular.",
                emailKnown = true,
            )
        }
    }
}
