/*
 * Builds the Portuguese texts for choosing, sharing and renaming a print point, as pure functions
 * over the cloud data types so the wording can be tested. deviceLine says how recently a
 * SameNameDevice signalled, and ago turns the elapsed milliseconds into minutes, hours or days.
 * Other helpers filter which conflict cards appear below the sharing block and build the
 * Portuguese plurals. No state is kept.
 */
package app.velox.printagent.proto

import app.velox.printagent.proto.cloud.PointConflictCard
import app.velox.printagent.proto.cloud.PointNameChoice
import app.velox.printagent.proto.cloud.SameNameDevice

/**
 * Textos da conciliação de nome/compartilhamento. Motor testável da UI.
 * Tom do projeto: explica, sugere a saída, nunca culpa.
 */
object PointShareTexts {
    const val CANCEL = "Cancelar"

    fun sharedTitle(name: String) = "\"$name\" já tem aparelhos"

    /** Linha de um aparelho: ativo agora, visto há quanto tempo ou ainda sem sinal. */
    fun deviceLine(d: SameNameDevice, nowMs: Long): String =
        if (d.signal == "recent") "${d.label} · ativo agora"
        else IsoTime.epochMs(d.lastSignalAt)?.let { "${d.label} · visto há ${ago(nowMs - it)}" }
            ?: "${d.label} · ainda sem sinal"

    /**
     * Values are truncated, not rounded: 59 min 59 s gives "59 min", 90 min gives "1 h" and 47 h
     * gives "1 dia".
     */
    private fun ago(ms: Long): String {
        // A negative gap, from a signal time ahead of nowMs, is clamped to zero.
        val min = (ms.coerceAtLeast(0L)) / 60_000L
        // Anything under a minute, zero included, shows as "1 min" rather than "0 min".
        if (min < 1) return "1 min"
        if (min < 60) return "$min min"
        val h = min / 60
        if (h < 24) return "$h h"
        val d = h / 24
        // Only exactly one day is singular; 2 days or more gives "N dias".
        return if (d == 1L) "1 dia" else "$d dias"
    }

    const val NEW_LOCAL = "Novo local"

    const val DEVICE_NAME_TITLE = "Dê um nome a este aparelho"
    const val DEVICE_NAME_HINT = "Nome do aparelho"

    /** Placeholder do campo do nome do local no login. */
    const val LOGIN_NAME_HINT = "Nome do local (em branco: escolha depois de entrar)"

    const val CHOOSE_TITLE = "Onde este aparelho vai imprimir?"
    const val CHOOSE_TEXT = "Escolha um local que o restaurante já usa ou crie um novo."

    fun continueAs(name: String) = "Continuar como \"${name}\""

    const val RENAME_ENTRY = "Renomear local e aparelho"
    const val RENAME_SAVED = "Nomes salvos."

    const val SHARE_TEXT =
        "Este aparelho usa a mesma impressora? Continue com o mesmo nome."

    const val LOCAL_NAME_HINT = "Nome do local"
    const val NAME_REQUIRED_ERROR = "Informe o nome do local."

    const val SAME_PRINTER_OK = "Entendi"

    const val SAVE = "Salvar"
    const val SAVE_NAME = "Salvar nome"
    const val USE_OTHER_NAME = "Usar outro nome"

    /** Cartões que ficam abaixo do bloco de compartilhamento: com ação ou bloqueados por permissão. */
    fun cardsBelowShare(cards: List<PointConflictCard>): List<PointConflictCard> =
        cards.filter { it.action != null || it.blockedReason == "permission" }

    fun printerDiffersTitle(name: String) = "\"$name\" já usa outra impressora"
    const val PRINTER_DIFFERS_TEXT =
        "Dê outro nome a este local, para a etiqueta sair na impressora certa."

    fun samePrinterTitle(name: String, count: Int) = "\"$name\" tem $count aparelhos"

    /** Plural com este aparelho no fim: "PC e este aparelho", "PC, Caixa e este aparelho". */
    fun samePrinterText(names: List<String>): String {
        // This device is always appended, so the list is never empty; an empty names list gives
        // just "este aparelho".
        val all = names + "este aparelho"
        // Commas join all but the last name and "e" joins the last, so ["PC", "Caixa"] gives "PC,
        // Caixa e este aparelho".
        val list = if (all.size == 1) all[0]
            else all.dropLast(1).joinToString(", ") + " e " + all.last()
        return "$list imprimem na mesma impressora. Ela atende um por vez."
    }

    const val NEW_LOCAL_HINT = "Nome do novo local"

    fun deviceNameTaken(device: String, local: String) =
        "Já existe um \"$device\" em \"$local\"."

    /**
     * Only 1 is singular; 0 devices prints "0 aparelhos".
     */
    fun nameChoice(c: PointNameChoice) =
        "${c.name} · ${if (c.devices == 1) "1 aparelho" else "${c.devices} aparelhos"}"
}
