/*
 * Builds the Portuguese texts and small display rules for settling a print point that clashes with
 * an existing one, as pure functions so the UI wording can be tested without Android. card turns a
 * PointConflictCard into a Card, choosing the text and button from the action first and the
 * blockedReason second. activeSharing keeps cards whose lastSignalAt parses, drops those older
 * than 24 hours and returns the newest; with signals 2 h and 30 h old, only the 2 h one is kept
 * and returned. Its result is the input for sharedMessage. No state is kept, so calls can come in
 * any order.
 */
package app.velox.printagent.proto

import app.velox.printagent.proto.cloud.PointConflictCard
import app.velox.printagent.proto.cloud.SharedPrinterCard

/**
 * Textos da conciliação do ponto de impressão. Motor testável da UI;
 * tom do projeto: sugerir a saída, nunca bronca.
 */
object PointConflictTexts {
    /** Janela em que um aparelho com sinal conta como ativo na mesma impressora. */
    const val SHARED_ACTIVE_WINDOW_MS = 24L * 60 * 60 * 1000

    const val SHARED_TITLE = "Outro aparelho já imprime nesta impressora"

    const val SUPPORT = "Escolha outro nome ou use um local parado."

    const val BACK = "Voltar"
    const val OTHER_NAME_HINT = "Outro nome"

    fun title(name: String) = "Já existe um local \"$name\""

    /**
     * Texto do cartão com a idade do último sinal e rótulo do botão por ação.
     * [format] injetável para testes.
     */
    fun card(
        c: PointConflictCard, format: (String?) -> String? = IsoTime::short,
    ): Card {
        // The fallback keeps the card text from printing a null model.
        val model = c.model ?: "aparelho"
        // A null result from format reads as "ainda sem sinal"; any other value follows "sem sinal
        // desde". This lets tests swap in a fixed formatter.
        val signal = format(c.lastSignalAt).let { if (it == null) "ainda sem sinal" else "sem sinal desde $it" }
        // Order matters: action is tested before blockedReason, so an adopt or replace card always
        // gets a button even if a blocked reason is also set. The reinstall branch must come
        // before the plain adopt branch, or it would never match.
        return when {
            // reinstall only counts with adopt; a replace card with reinstall set still gets the
            // "Substituir" button.
            c.action == "adopt" && c.reinstall ->
                // Reinstalação do próprio aparelho: o rótulo diz ONDE vai imprimir.
                Card(
                    text = "Este aparelho já era \"${c.name}\".",
                    button = "Continuar como \"${c.name}\"",
                )
            // Same text as the replace branch; only the button label differs.
            c.action == "adopt" ->
                Card(
                    text = "${c.name} · $model · $signal.",
                    button = "Usar este local",
                )
            c.action == "replace" ->
                Card(
                    text = "${c.name} · $model · $signal.",
                    button = "Substituir",
                )
            // A recent signal replaces the signal age with "em uso agora" and has no button,
            // because the other device is still active.
            c.blockedReason == "recent_signal" ->
                Card(
                    text = "${c.name} · $model · em uso agora. " +
                        "Você já imprime por ele no ValidaChef, sem instalar este app.",
                    button = null,
                )
            // Keeps the signal age but gives no button, since this user cannot replace the device.
            c.blockedReason == "permission" ->
                Card(
                    text = "${c.name} · $model · $signal. " +
                        "Peça a um administrador para trocar este aparelho.",
                    button = null,
                )
            else ->
                Card(text = "${c.name} · $model · $signal.", button = null)
        }
    }

    const val CONTINUE = "Continuar"

    /** Texto do cartão e rótulo do botão (`null` = sem botão). */
    data class Card(val text: String, val button: String?)

    /** [model] pode vir nulo: um aparelho desconhecido não ganha um apelido inventado. */
    fun replaceMessage(model: String?, name: String) =
        "O ${model ?: "aparelho antigo"} deixa de receber etiquetas. " +
            "O histórico continua guardado.\n" +
            "Este aparelho ganha um local \"$name\" novo."

    const val REPLACE_TITLE = "Substituir o aparelho antigo?"
    const val REPLACE_CONFIRM = "Substituir"

    const val ADOPT_CONFIRM = "Usar este local"
    const val SHARED_CHANGE = "Trocar de impressora"
    const val SHARED_CONTINUE = "Continuar mesmo assim"

    fun adoptTitle(name: String) = "Usar \"$name\" neste aparelho?"

    fun adoptMessage(name: String) = "As etiquetas de \"$name\" passam a sair por este aparelho. " +
        "O aparelho antigo deixa de receber etiquetas.\n" +
        "Depois, imprima a etiqueta de teste."

    /** Aviso quando o outro aparelho voltou a dar sinal e a troca não foi feita. */
    const val REFUSED_TITLE = "O outro aparelho voltou a dar sinal"
    const val REFUSED_MESSAGE = "Nada foi trocado. Escolha outro nome."
    const val REFUSED_OK = "Entendi"

    const val BATTERY_TEXT = "Na bateria, as etiquetas podem atrasar com a tela apagada.\n" +
        "Libere o app da economia de bateria."
    const val BATTERY_BUTTON = "Liberar"

    /**
     * Visibilidade do aviso de economia de bateria: vinculado, API 23+, fora do
     * carregador e sem isenção. Estados desconhecidos (`null`) não mostram o aviso.
     */
    fun batteryBannerVisible(
        linked: Boolean,
        sdkInt: Int,
        charging: Boolean?,
        batteryExempt: Boolean?,
    ): Boolean = linked && sdkInt >= 23 && charging == false && batteryExempt == false

    /**
     * The name falls back from deviceName to model to a generic label, so deviceName null with
     * model "PC" gives "\"PC\" está ativo...".
     */
    fun sharedMessage(card: SharedPrinterCard): String {
        val who = card.deviceName ?: card.model ?: "Outro aparelho"
        return "\"$who\" está ativo. Para imprimir, use o ValidaChef e escolha " +
            "\"${card.name}\". Este app só é necessário em um aparelho por impressora."
    }

    /** Aparelho com o sinal mais recente dentro de [SHARED_ACTIVE_WINDOW_MS], se algum. */
    fun activeSharing(cards: List<SharedPrinterCard>, nowMs: Long): SharedPrinterCard? =
        cards.mapNotNull { card -> IsoTime.epochMs(card.lastSignalAt)?.let { card to it } }
            .filter { nowMs - it.second <= SHARED_ACTIVE_WINDOW_MS }
            .maxByOrNull { it.second }
            ?.first
}
