/*
 * Map-only journal; putting a job again replaces its entry but keeps its first insertion position
 * in all().
 */
package app.velox.printagent.proto.cloud

class InMemoryJobJournal : JobJournal {
    private val map = LinkedHashMap<String, JournalEntry>()
    override fun get(jobId: String): JournalEntry? = map[jobId]
    override fun put(entry: JournalEntry) {
        map[entry.jobId] = entry
    }
    override fun all(): List<JournalEntry> = map.values.toList()
}
