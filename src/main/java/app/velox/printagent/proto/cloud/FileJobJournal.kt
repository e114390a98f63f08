/*
 * Keeps journal entries durably in an append-only line file and answers reads from an in-memory
 * map rebuilt by replaying the file at construction. All public methods lock the instance, and
 * compaction runs inside put.
 */
package app.velox.printagent.proto.cloud

import java.io.File
import java.io.FileOutputStream

/**
 * File-backed journal: append a JSON line per put, keep the last
 * entry per job in memory, and compact once the file has more than
 * [compactAfterLines] lines. Compaction rewrites the file with one line
 * per job: non-terminal entries always, terminal entries trimmed to the
 * [keepTerminal] most recently written, all ordered by update time.
 */
class FileJobJournal(
    private val file: File,
    private val compactAfterLines: Int = 2_000,
    private val keepTerminal: Int = 500,
) : JobJournal {

    /**
     * Every write removes the job before inserting it again, so iteration order is last-write
     * order, which compaction relies on.
     */
    private val map = LinkedHashMap<String, JournalEntry>()
    /**
     * Counts non-blank lines, including lines fromJson rejects, so unreadable lines still count
     * toward compaction.
     */
    private var lines = 0

    init {
        file.parentFile?.mkdirs()
        if (file.exists()) {
            file.forEachLine(Charsets.UTF_8) { line ->
                if (line.isNotBlank()) {
                    JournalEntry.fromJson(line)?.let {
                        map.remove(it.jobId)
                        map[it.jobId] = it
                    }
                    lines++
                }
            }
        }
    }

    @Synchronized
    override fun get(jobId: String): JournalEntry? = map[jobId]

    @Synchronized
    override fun put(entry: JournalEntry) {
        FileOutputStream(file, true).use { fos ->
            fos.write((entry.toJson() + "\n").toByteArray(Charsets.UTF_8))
            fos.flush()
            // The entry reaches the disk before memory changes, so a write that throws leaves the
            // map and the count untouched.
            fos.fd.sync()
        }
        map.remove(entry.jobId)
        map[entry.jobId] = entry
        lines++
        if (lines > compactAfterLines) compact()
    }

    @Synchronized
    override fun all(): List<JournalEntry> = map.values.toList()

    private fun compact() {
        val nonTerminal = map.values.filter { !it.state.terminal }
        val terminal = map.values.filter { it.state.terminal }
            .takeLast(keepTerminal) // map order is last-write order
        // For example, with keepTerminal 500 and 800 terminal jobs, the 300 written least recently
        // are dropped; non-terminal jobs are never dropped.
        val keep = (terminal + nonTerminal).sortedBy { it.updatedAtMs }
        val tmp = File(file.parentFile, file.name + ".tmp")
        FileOutputStream(tmp, false).use { fos ->
            for (entry in keep) {
                fos.write((entry.toJson() + "\n").toByteArray(Charsets.UTF_8))
            }
            fos.flush()
            fos.fd.sync()
        }
        // Writing a temp file and then renaming it keeps the old journal intact if writing fails;
        // if the rename fails, memory stays unchanged and the next put tries again.
        if (!tmp.renameTo(file)) {
            tmp.delete()
            return
        }
        map.clear()
        for (e in keep) map[e.jobId] = e
        lines = keep.size
    }
}
