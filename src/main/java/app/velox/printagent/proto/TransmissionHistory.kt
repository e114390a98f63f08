/*
 * Turns journal entries into history rows, newest first, each with a result class and a shortened
 * job id.
 */
package app.velox.printagent.proto

import app.velox.printagent.proto.cloud.AckStatus
import app.velox.printagent.proto.cloud.JournalEntry
import app.velox.printagent.proto.cloud.JournalState

/**
 * Histórico de transmissão, DERIVADO das linhas do journal: função pura que ordena
 * (mais recente primeiro) e classifica cada linha, sem escrita.
 */
object TransmissionHistory {
    /**
     * The branches are checked in order and the first match wins. A FOREIGN entry is IGNORED
     * whatever its ack says, and a COMPLETED ack makes an entry SENT even if its ackMessage starts
     * with "UNCERTAIN". Anything that matches no branch becomes REFUSED.
     */
    fun resultOf(e: JournalEntry): TransmissionResult = when {
        e.state == JournalState.FOREIGN -> TransmissionResult.IGNORED
        e.state == JournalState.ACCEPTED || e.state == JournalState.WRITING ->
            TransmissionResult.IN_PROGRESS
        e.ackStatus == AckStatus.COMPLETED || e.state == JournalState.DELIVERED ->
            TransmissionResult.SENT
        e.state == JournalState.UNCERTAIN || e.ackMessage?.startsWith("UNCERTAIN") == true ->
            TransmissionResult.UNCERTAIN
        e.state == JournalState.NOT_DELIVERED || e.ackMessage?.startsWith("NOT_DELIVERED") == true ->
            TransmissionResult.NOT_SENT
        else -> TransmissionResult.REFUSED
    }

    fun items(entries: List<JournalEntry>): List<HistoryItem> =
        entries.sortedByDescending { it.updatedAtMs }.map {
            // Job ids of eight characters or fewer are kept whole.
            HistoryItem(it.updatedAtMs, resultOf(it), it.jobId.take(8))
        }
}
