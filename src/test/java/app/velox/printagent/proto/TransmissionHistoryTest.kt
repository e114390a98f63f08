/*
 * Checks how TransmissionHistory maps journal entries to display results from their state, ack and
 * message, and how it orders the entries and shortens their ids for display.
 */
package app.velox.printagent.proto

import app.velox.printagent.proto.cloud.AckStatus
import app.velox.printagent.proto.cloud.JournalEntry
import app.velox.printagent.proto.cloud.JournalState
import org.junit.Assert.assertEquals
import org.junit.Test

class TransmissionHistoryTest {
    /**
     * Builds an entry whose job id is made from its state and ack, with the third field set to 1.
     */
    private fun entry(state: JournalState, ack: AckStatus? = null, message: String? = null) =
        JournalEntry("job-$state-$ack", state, 1L, ack, message)

    @Test
    fun classifiesEachStateAndAckMessage() {
        // A message prefix outweighs the state: REJECTED with UNCERTAIN:, NOT_DELIVERED: or
        // PAYLOAD_INTEGRITY: gives uncertain, not sent or refused. An UNCERTAIN entry acked
        // COMPLETED counts as sent.
        val cases = listOf(
            entry(JournalState.FOREIGN, AckStatus.COMPLETED) to TransmissionResult.IGNORED,
            entry(JournalState.ACCEPTED) to TransmissionResult.IN_PROGRESS,
            entry(JournalState.WRITING, AckStatus.PRINTING) to TransmissionResult.IN_PROGRESS,
            entry(JournalState.DELIVERED) to TransmissionResult.SENT,
            entry(JournalState.UNCERTAIN, AckStatus.COMPLETED, "UNCERTAIN: x") to TransmissionResult.SENT,
            entry(JournalState.UNCERTAIN, AckStatus.FAILED) to TransmissionResult.UNCERTAIN,
            entry(JournalState.REJECTED, AckStatus.FAILED, "UNCERTAIN: write") to TransmissionResult.UNCERTAIN,
            entry(JournalState.NOT_DELIVERED, AckStatus.FAILED) to TransmissionResult.NOT_SENT,
            entry(JournalState.REJECTED, AckStatus.FAILED, "NOT_DELIVERED: refused") to TransmissionResult.NOT_SENT,
            entry(JournalState.REJECTED, AckStatus.FAILED, "PAYLOAD_INTEGRITY: sha256") to TransmissionResult.REFUSED,
        )
        // Each entry's toString names the case that failed.
        for ((e, expected) in cases) assertEquals(e.toString(), expected, TransmissionHistory.resultOf(e))
    }

    @Test
    fun itemsAreNewestFirstWithShortIds() {
        val items = TransmissionHistory.items(listOf(
            JournalEntry("aaaaaaaa-1111", JournalState.DELIVERED, 10L),
            JournalEntry("bbbb", JournalState.NOT_DELIVERED, 20L),
        ))
        // The entry with the larger third field, 20, comes first. A support code is the id cut to
        // eight characters, so bbbb stays whole.
        assertEquals(listOf("bbbb", "aaaaaaaa"), items.map { it.supportCode })
    }
}
