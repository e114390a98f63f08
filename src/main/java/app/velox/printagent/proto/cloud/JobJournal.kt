/*
 * Contract for storing the latest entry per job and listing them.
 */
package app.velox.printagent.proto.cloud

interface JobJournal {
    fun get(jobId: String): JournalEntry?
    fun put(entry: JournalEntry)
    fun all(): List<JournalEntry>
}
