/*
 * Shows the alert dialogs that take a technician from a list of scanned candidates to exactly one
 * confirmed candidate. choose decides whether the list can be skipped. A lone identified candidate
 * goes straight to confirm. In every other case the labels are listed, and the tapped row opens
 * confirm for that candidate. confirm is the only caller of onConfirmed, so every accepted
 * candidate passes a final OK. The Cancel buttons in both dialogs call onCancel.
 */
package app.velox.printagent.proto

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import app.velox.printagent.proto.discovery.Candidate
import app.velox.printagent.proto.discovery.ScanResult

/**
 * Confirmation dialogs for scan candidates. Every choice goes through
 * one of these confirmations, stating whether the host answered like a
 * compatible print adapter.
 *
 * Unknown equipment gets an explicit caution.
 */
object CandidateDialogs {

    private fun shortName(c: Candidate) = "final " + c.host.substringAfterLast('.')

    /** Human label for one candidate row. */
    fun label(c: Candidate): String = if (c.identity.identified) {
        "Adaptador de impressão compatível (${shortName(c)})"
    } else {
        "Equipamento desconhecido (${shortName(c)}) — não recomendado"
    }

    /**
     * Let the technician choose among candidates. A single identified
     * candidate still gets an explicit OK.
     */
    fun choose(
        activity: Activity,
        candidates: List<Candidate>,
        scan: ScanResult.Done,
        title: String,
        onCancel: () -> Unit,
        onConfirmed: (Candidate) -> Unit,
    ) {
        // Single *identified* candidate: still confirm the choice,
        // with the host/port/subnet/description detail.
        if (candidates.size == 1 && candidates[0].identity.identified) {
            // The return right after keeps the list dialog from also opening. A single
            // unidentified candidate falls through to the list, where its label marks it as not
            // recommended before it can be confirmed.
            confirm(activity, candidates[0], scan, onCancel, onConfirmed)
            return
        }
        // Two or more — or a single one we do NOT recognize: present
        // the explicit list so the technician chooses the equipment
        // before the per-candidate confirmation.
        AlertDialog.Builder(activity)
            .setTitle(title)
            .setItems(candidates.map { label(it) }.toTypedArray()) { _, i ->
                confirm(activity, candidates[i], scan, onCancel, onConfirmed)
            }
            .setNegativeButton("Cancelar") { _, _ -> onCancel() }
            .show()
    }

    /**
     * Final per-candidate confirmation: the host, the port, the subnet
     * it came from and the identification description. For unknown
     * equipment the wording is an explicit caution.
     */
    private fun confirm(
        activity: Activity,
        c: Candidate,
        scan: ScanResult.Done,
        onCancel: () -> Unit,
        onConfirmed: (Candidate) -> Unit,
    ) {
        // The identified and unknown cases differ only in the opening wording. Both end with the
        // same details line, so support always sees the host, port, subnet label and description.
        val message = buildString {
            if (c.identity.identified) {
                append("Encontramos um adaptador de impressão compatível na rede do celular. ")
                append("Usar esta impressora?")
            } else {
                append("ATENÇÃO: este equipamento NÃO foi reconhecido como um adaptador de ")
                append("impressão compatível. Só continue se o técnico confirmar que é a sua ")
                append("impressora. Ele fica sem reconexão automática.")
            }
            append("\n\nDetalhes para o suporte: ")
            append("${c.host}:${c.port} · ${scan.subnet.label} · ${c.identity.description}")
        }
        // The title switches on the same identified flag as the message. The positive button hands
        // c itself to onConfirmed, and the negative button calls onCancel.
        AlertDialog.Builder(activity)
            .setTitle(if (c.identity.identified) "Impressora encontrada"
            else "Equipamento não reconhecido")
            .setMessage(message)
            .setNegativeButton("Cancelar") { _, _ -> onCancel() }
            .setPositiveButton("Usar esta impressora") { _, _ -> onConfirmed(c) }
            .show()
    }
}
