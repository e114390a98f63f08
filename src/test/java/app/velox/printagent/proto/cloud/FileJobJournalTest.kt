/*
 * Checks that a FileJobJournal reopened on the same file replays only the later of two entries put
 * for one job and skips a line that is not JSON, and that JournalEntry.fromJson gives null for a
 * record whose state is LOST.
 */
package app.velox.printagent.proto.cloud

import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class FileJobJournalTest {
    @Test
    fun entrySurvivesWriteAndReplayAndBadLinesAreSkipped() {
        val file = File(Files.createTempDirectory("journal").toFile(), "jobs.jsonl")
        val journal = FileJobJournal(file)
        journal.put(JournalEntry("job-1", JournalState.WRITING, 100L, AckStatus.PRINTING))
        val settled = JournalEntry("job-1", JournalState.UNCERTAIN, 200L, AckStatus.FAILED, "UNCERTAIN: write")
        journal.put(settled)
        // This line is appended after both entries, so the replay below must drop it and still
        // return the entries before it.
        file.appendText("not json\n")

        val replayed = FileJobJournal(file)
        // Both puts were for job-1, so the replay holds a single entry, equal to the later put.
        assertEquals(listOf(settled), replayed.all())
        assertNull(JournalEntry.fromJson("{\"jobId\":\"x\",\"state\":\"LOST\",\"updatedAtMs\":1}"))
    }
}
