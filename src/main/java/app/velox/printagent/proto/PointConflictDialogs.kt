/*
 * Builds the print-point dialogs with AlertDialog, each assembled in code from a vertical column
 * of texts, card blocks, inputs and borderless link buttons. Each public method returns early when
 * the activity is finishing, and some of them then call a fallback callback. Clicks reach the
 * caller through a lambda or an Actions object. The dialog variable is declared as lateinit before
 * the buttons that close it, and it is assigned before the dialog is shown. Free-text inputs are
 * trimmed or sanitized and checked before the dialog closes, so an empty entry shows an error and
 * leaves the dialog open.
 */
package app.velox.printagent.proto

import android.app.Activity
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import app.velox.printagent.proto.cloud.PointConflictCard
import app.velox.printagent.proto.cloud.PointConflictInfo
import app.velox.printagent.proto.cloud.PointNameChoice
import app.velox.printagent.proto.cloud.SharedPrinterCard

/**
 * Telas do roteiro do ponto de impressão, montadas com `AlertDialog`.
 *
 * Os textos e as escolhas vêm de [PointConflictTexts] e de [PointShareTexts].
 */
object PointConflictDialogs {

    /** Ações do nome em uso, entregues a quem mostra a tela. */
    interface Actions {
        /** Escolheu o local de um dos cartões. */
        fun choose(card: PointConflictCard)

        /** Use um local novo com o nome dito aqui. */
        fun otherName(name: String)

        /** A tela foi fechada sem escolha. */
        fun cancelled() {}

        /** Este aparelho usa a mesma impressora que o outro. */
        fun share() {}
    }

    /** Converte dp em pixels, usado no padding dos blocos montados em código. */
    private fun dp(activity: Activity, value: Int): Int =
        (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Body text at 15sp; muted only changes the colour resource, which lets hint lines stand apart
     * from the card text.
     */
    private fun text(activity: Activity, value: String, muted: Boolean = false) =
        TextView(activity).apply {
            text = value
            textSize = 15f
            setTextColor(
                ContextCompat.getColor(
                    activity,
                    if (muted) R.color.vc_text_muted else R.color.vc_text,
                ),
            )
        }

    /**
     * Borderless button with lowercase label; it only runs the action, so every caller that wants
     * the dialog closed calls dismiss itself.
     */
    private fun link(activity: Activity, label: String, action: () -> Unit) =
        Button(activity, null, android.R.attr.borderlessButtonStyle).apply {
            text = label
            isAllCaps = false
            textSize = 15f
            setTextColor(ContextCompat.getColor(activity, R.color.vc_teal_ink))
            setOnClickListener { action() }
        }

    /**
     * Mostra a tela do nome em uso. Devolve o diálogo, ou null se a activity
     * já está fechando.
     */
    fun showNameInUse(
        activity: Activity,
        info: PointConflictInfo,
        actions: Actions,
    ): AlertDialog? {
        // Returns null and shows nothing, so a caller on a closing activity gets no dialog and no
        // Actions callback at all.
        if (activity.isFinishing) return null
        // When info.share is set, the shared-printer layout replaces this one entirely and its
        // dialog is returned instead.
        if (info.share) return showShared(activity, info, actions)
        val content = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 20), dp(activity, 8))
        }
        content.addView(text(activity, "Escolha outro nome ou use um local parado.", muted = true))
        // Captured by the click lambdas below and assigned only after the column is built; no
        // click can arrive before show(), so the lambdas never read it uninitialized.
        lateinit var dialog: AlertDialog
        // Um cartão por aparelho usando o nome.
        for (card in info.cards) {
            val shown = PointConflictTexts.card(card)
            val block = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_card)
                setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 6))
            }
            block.addView(text(activity, shown.text))
            // A card whose texts have no button label is shown as text only, so that location
            // cannot be chosen from here.
            shown.button?.let { label ->
                block.addView(
                    link(activity, label) {
                        // dismiss() does not fire the cancel listener, so choosing a card never
                        // also reports cancelled(); that callback comes only from back or an
                        // outside touch.
                        dialog.dismiss()
                        actions.choose(card)
                    },
                )
            }
            // Each card stretches to the column width with a 10dp gap above it, separating
            // consecutive cards.
            content.addView(
                block,
                LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = dp(activity, 10) },
            )
        }
        // Free name for a new location; single line with sentence capitalisation, the same
        // settings that field() applies in the other dialogs.
        val custom = EditText(activity).apply {
            hint = "Outro nome"
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            isSingleLine = true
        }
        content.addView(
            custom,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { topMargin = dp(activity, 16) },
        )
        content.addView(
            link(activity, "Continuar") {
                // Surrounding spaces are dropped, so "  Bar  " reaches otherName as "Bar", while "
                // " becomes empty, sets the field error and keeps the dialog open.
                val name = custom.text.toString().trim()
                if (name.isEmpty()) {
                    custom.error = "Informe o nome do local."
                    return@link
                }
                dialog.dismiss()
                actions.otherName(name)
            },
        )
        // The column sits in a ScrollView so a long list of cards can still scroll; the title is
        // derived from the requested name.
        dialog = AlertDialog.Builder(activity)
            .setTitle(PointConflictTexts.title(info.requestedName))
            .setView(ScrollView(activity).apply { addView(content) })
            .setOnCancelListener { actions.cancelled() }
            .create()
        dialog.show()
        return dialog
    }

    /** Segunda confirmação de adotar um local. */
    fun confirmAdopt(activity: Activity, card: PointConflictCard, onBack: () -> Unit, onYes: () -> Unit) {
        // Unlike shared() or printerDiffers(), nothing is called when the activity is finishing,
        // so neither onBack nor onYes runs.
        if (activity.isFinishing) return
        // Back or an outside touch and the Voltar button both lead to onBack, so the caller
        // handles them the same way.
        AlertDialog.Builder(activity)
            .setTitle(PointConflictTexts.adoptTitle(card.name))
            .setMessage(PointConflictTexts.adoptMessage(card.name))
            .setOnCancelListener { onBack() }
            .setNegativeButton("Voltar") { _, _ -> onBack() }
            .setPositiveButton("Usar este local") { _, _ -> onYes() }
            .show()
    }

    /** Segunda confirmação de substituir um aparelho antigo. */
    fun confirmReplace(
        activity: Activity,
        card: PointConflictCard,
        newName: String,
        onBack: () -> Unit,
        onYes: () -> Unit,
    ) {
        // Same contract as confirmAdopt: a finishing activity gets no callback, and cancelling
        // equals Voltar.
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle("Substituir o aparelho antigo?")
            .setMessage(PointConflictTexts.replaceMessage(card.model, newName))
            .setOnCancelListener { onBack() }
            .setNegativeButton("Voltar") { _, _ -> onBack() }
            .setPositiveButton("Substituir") { _, _ -> onYes() }
            .show()
    }

    /** O outro aparelho voltou a dar sinal. Nada foi trocado. */
    fun refused(activity: Activity, onOk: () -> Unit) {
        if (activity.isFinishing) return
        // Not cancelable, so the only way out is Entendi and onOk runs exactly once whenever the
        // dialog was shown.
        AlertDialog.Builder(activity)
            .setTitle("O outro aparelho voltou a dar sinal")
            .setMessage("Nada foi trocado. Escolha outro nome.")
            .setCancelable(false)
            .setPositiveButton("Entendi") { _, _ -> onOk() }
            .show()
    }

    /**
     * Aviso de impressora em uso. É aviso, não bloqueio: o dono decide se
     * continua ou troca de impressora.
     */
    fun shared(activity: Activity, card: SharedPrinterCard, onContinue: () -> Unit, onChangePrinter: () -> Unit) {
        // On a finishing activity the warning is skipped and treated as a choice to continue,
        // since it does not block.
        if (activity.isFinishing) {
            onContinue()
            return
        }
        // Not cancelable: the dialog closes only through one of the two buttons, so exactly one of
        // the callbacks runs.
        AlertDialog.Builder(activity)
            .setTitle("Outro aparelho já imprime nesta impressora")
            .setMessage(PointConflictTexts.sharedMessage(card))
            .setCancelable(false)
            .setNegativeButton("Trocar de impressora") { _, _ -> onChangePrinter() }
            .setPositiveButton("Continuar mesmo assim") { _, _ -> onContinue() }
            .show()
    }

    /**
     * Shared single-line input; with a prefill the cursor is placed after the last character, e.g.
     * prefill "Caixa" sets the selection to 5.
     */
    private fun field(activity: Activity, hint: String, prefill: String? = null) =
        EditText(activity).apply {
            this.hint = hint
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            isSingleLine = true
            if (prefill != null) {
                setText(prefill)
                setSelection(prefill.length)
            }
        }

    /**
     * Same 20dp/8dp padding that showNameInUse sets by hand, reused by the later dialogs.
     */
    private fun column(activity: Activity) = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(activity, 20), dp(activity, 8), dp(activity, 20), dp(activity, 8))
    }

    /**
     * Full-width, wrap-height params where only the top margin varies, given in dp.
     */
    private fun spaced(activity: Activity, top: Int) = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT,
        LinearLayout.LayoutParams.WRAP_CONTENT,
    ).apply { topMargin = dp(activity, top) }

    /**
     * Nome em uso por aparelhos que podem usar a mesma impressora: oferece
     * continuar com o mesmo nome, usar outro nome ou escolher um dos cartões.
     */
    private fun showShared(
        activity: Activity,
        info: PointConflictInfo,
        actions: Actions,
    ): AlertDialog {
        // Called only from showNameInUse, which has already checked that the activity is not
        // finishing.
        val column = column(activity)

        // Read once so every device line is worded against the same instant instead of drifting
        // between iterations.
        val now = System.currentTimeMillis()
        for (device in info.devices) {
            column.addView(
                text(activity, PointShareTexts.deviceLine(device, now)),
                spaced(activity, 4),
            )
        }
        column.addView(
            text(activity, "Este aparelho usa a mesma impressora? Continue com o mesmo nome.", muted = true),
            spaced(activity, 12),
        )

        // Declarado antes para os botões poderem fechar a tela.
        lateinit var dialog: AlertDialog

        // Keeping the requested name is the first action offered and reports share() rather than
        // choosing a card.
        column.addView(
            link(activity, PointShareTexts.continueAs(info.requestedName)) {
                dialog.dismiss()
                actions.share()
            },
            spaced(activity, 8),
        )

        // The name field and its Continuar button start hidden so the default path stays the
        // shared name.
        val custom = field(activity, "Outro nome").apply { visibility = android.view.View.GONE }
        val useCustom = link(activity, "Continuar") {
            // Same check as in showNameInUse: the trimmed text must be non-empty before the dialog
            // closes and otherName is called.
            val name = custom.text.toString().trim()
            if (name.isEmpty()) {
                custom.error = "Informe o nome do local."
                return@link
            }
            dialog.dismiss()
            actions.otherName(name)
        }.apply { visibility = android.view.View.GONE }
        // Only reveals the two hidden views and focuses the field; tapping it again changes
        // nothing and the dialog stays open.
        column.addView(
            link(activity, "Usar outro nome") {
                custom.visibility = android.view.View.VISIBLE
                useCustom.visibility = android.view.View.VISIBLE
                custom.requestFocus()
            },
        )
        column.addView(custom, spaced(activity, 4))
        column.addView(useCustom)

        // Os cartões ficam embaixo.
        for (card in PointShareTexts.cardsBelowShare(info.cards)) {
            // The card list comes from cardsBelowShare, not straight from info.cards, and each
            // card is built like the cards in showNameInUse.
            val shown = PointConflictTexts.card(card)
            val block = LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setBackgroundResource(R.drawable.bg_card)
                setPadding(dp(activity, 14), dp(activity, 12), dp(activity, 14), dp(activity, 6))
            }
            block.addView(text(activity, shown.text))
            shown.button?.let { label ->
                block.addView(
                    link(activity, label) {
                        dialog.dismiss()
                        actions.choose(card)
                    },
                )
            }
            column.addView(block, spaced(activity, 10))
        }

        // Title comes from sharedTitle instead of the plain conflict title; cancelling still
        // reports cancelled().
        dialog = AlertDialog.Builder(activity)
            .setTitle(PointShareTexts.sharedTitle(info.requestedName))
            .setView(ScrollView(activity).apply { addView(column) })
            .setOnCancelListener { actions.cancelled() }
            .create()
        dialog.show()
        return dialog
    }

    /** A impressora deste local é outra: pede um novo nome para o local. */
    fun printerDiffers(
        activity: Activity,
        name: String,
        onSave: (String) -> Unit,
        onCancel: () -> Unit,
    ) {
        // On a finishing activity the rename is reported as cancelled, so the caller always gets
        // one of its two callbacks.
        if (activity.isFinishing) {
            onCancel()
            return
        }
        val column = column(activity)
        column.addView(
            text(activity, "Dê outro nome a este local, para a etiqueta sair na impressora certa.", muted = false),
        )
        val input = field(activity, "Nome do local")
        column.addView(input, spaced(activity, 12))

        lateinit var dialog: AlertDialog
        column.addView(
            link(activity, "Salvar nome") {
                // The trimmed text goes to onSave; empty input shows the error and leaves the
                // dialog open.
                val typed = input.text.toString().trim()
                if (typed.isEmpty()) {
                    input.error = "Informe o nome do local."
                    return@link
                }
                dialog.dismiss()
                onSave(typed)
            },
        )

        // Back or an outside touch calls onCancel; closing through Salvar nome uses dismiss, so
        // onCancel does not also run.
        dialog = AlertDialog.Builder(activity)
            .setTitle(PointShareTexts.printerDiffersTitle(name))
            .setView(ScrollView(activity).apply { addView(column) })
            .setOnCancelListener { onCancel() }
            .create()
        dialog.show()
    }

    /** Avisa que outros locais já usam a mesma impressora. */
    fun samePrinter(activity: Activity, name: String, others: List<String>, onOk: () -> Unit) {
        // On a finishing activity the notice is skipped and onOk is still called, so the flow
        // continues.
        if (activity.isFinishing) {
            onOk()
            return
        }
        // The count in the title is the other names plus one, e.g. two other locals give 3.
        AlertDialog.Builder(activity)
            .setTitle(PointShareTexts.samePrinterTitle(name, others.size + 1))
            .setMessage(PointShareTexts.samePrinterText(others))
            .setCancelable(false)
            .setPositiveButton("Entendi") { _, _ -> onOk() }
            .show()
    }

    /** O nome do aparelho já está em uso: pede outro, começando pelo atual. */
    fun deviceNameTaken(
        activity: Activity,
        current: String,
        local: String,
        onSave: (String) -> Unit,
        onSkip: () -> Unit,
    ) {
        // On a finishing activity renaming the device is skipped through onSkip.
        if (activity.isFinishing) {
            onSkip()
            return
        }
        val column = column(activity)
        column.addView(
            text(activity, PointShareTexts.deviceNameTaken(current, local), muted = false),
        )
        // Starts filled with the current name and the cursor at its end, so a small edit is
        // enough.
        val input = field(activity, hint = "Nome do aparelho", prefill = current)
        column.addView(input, spaced(activity, 12))

        lateinit var dialog: AlertDialog
        column.addView(
            link(activity, "Salvar") {
                // The sanitized value, not the raw text, is what onSave receives; a null result
                // counts as no name and keeps the dialog open.
                val typed = DeviceNames.sanitize(input.text.toString())
                if (typed == null) {
                    input.error = "Informe o nome do aparelho."
                    return@link
                }
                dialog.dismiss()
                onSave(typed)
            },
        )

        dialog = AlertDialog.Builder(activity)
            .setTitle("Dê um nome a este aparelho")
            .setView(ScrollView(activity).apply { addView(column) })
            .setOnCancelListener { onSkip() }
            .create()
        dialog.show()
    }

    /**
     * Renomeia o local e o aparelho juntos. Só leva o que mudou; o que não
     * mudou chega como null.
     */
    fun renameLocalAndDevice(
        activity: Activity,
        currentLocal: String?,
        currentDevice: String?,
        onSave: (String?, String?) -> Unit,
    ) {
        // Returns without any callback, so a finishing activity never reaches onSave.
        if (activity.isFinishing) return
        val column = column(activity)
        val localInput = field(activity, "Nome do local", currentLocal)
        val deviceInput = field(activity, "Nome do aparelho", currentDevice)
        column.addView(localInput)
        column.addView(deviceInput, spaced(activity, 8))

        // Cancelar has no listener and only closes; onSave runs only from Salvar. The local is
        // trimmed and sent only when non-empty and different from the trimmed current one, so
        // current "Bar " and typed "Bar" give null.
        AlertDialog.Builder(activity)
            .setTitle("Renomear local e aparelho")
            .setView(ScrollView(activity).apply { addView(column) })
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Salvar") { _, _ ->
                val localTyped = localInput.text.toString().trim()
                    .takeIf { it.isNotEmpty() && it != currentLocal?.trim() }
                // Device is sanitized and dropped when the result is null or equals currentDevice
                // as given, untrimmed.
                val deviceTyped = DeviceNames.sanitize(deviceInput.text.toString())
                    .takeIf { it != null && it != currentDevice }
                // Still called when nothing changed, with both arguments null, so the caller must
                // accept that case.
                onSave(localTyped, deviceTyped)
            }
            .show()
    }

    /** Dá o nome ao local: um dos que o restaurante já usa ou um novo. */
    fun chooseName(
        activity: Activity,
        names: List<PointNameChoice>,
        onChoose: (String) -> Unit,
        onCancel: () -> Unit,
    ) {
        // On a finishing activity the choice is reported as cancelled through onCancel.
        if (activity.isFinishing) {
            onCancel()
            return
        }
        val column = column(activity)
        column.addView(
            text(activity, "Escolha um local que o restaurante já usa ou crie um novo.", muted = true),
        )
        lateinit var dialog: AlertDialog
        // Each link shows the label from nameChoice but passes choice.name, so the caller gets the
        // bare name and not the displayed text.
        for (choice in names) {
            column.addView(
                link(activity, PointShareTexts.nameChoice(choice)) {
                    dialog.dismiss()
                    onChoose(choice.name)
                },
                spaced(activity, 4),
            )
        }

        // Name for a new location, checked like the other free-text fields before onChoose runs.
        val custom = field(activity, "Nome do novo local")
        column.addView(custom, spaced(activity, 12))
        column.addView(
            link(activity, "Novo local") {
                val name = custom.text.toString().trim()
                if (name.isEmpty()) {
                    custom.error = "Informe o nome do local."
                    return@link
                }
                dialog.dismiss()
                onChoose(name)
            },
        )

        // Back or an outside touch calls onCancel; a choice closes the dialog through dismiss,
        // which does not trigger it.
        dialog = AlertDialog.Builder(activity)
            .setTitle("Onde este aparelho vai imprimir?")
            .setView(ScrollView(activity).apply { addView(column) })
            .setOnCancelListener { onCancel() }
            .create()
        dialog.show()
    }
}
