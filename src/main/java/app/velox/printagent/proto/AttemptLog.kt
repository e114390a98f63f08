/*
 * Keeps a rolling text log of print attempts. Each entry is prefixed with a local timestamp, and
 * all entries are joined with newlines into a single preference string. append rebuilds that
 * string through lines(), and clear removes it entirely.
 */
package app.velox.printagent.proto

import android.content.Context
import android.content.SharedPreferences
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Bounded on-device history of print attempts.
 *
 * Stored in a private preference file, keeping the newest [MAX_LINES] lines.
 */
class AttemptLog(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences("attempt_log", Context.MODE_PRIVATE)

    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    /**
     * Empty pieces are dropped, so a missing key or an empty stored string yields an empty list
     * instead of a list holding one blank entry.
     */
    fun lines(): List<String> =
        prefs.getString(KEY, "").orEmpty()
            .split('\n')
            .filter { it.isNotEmpty() }

    /** Appends a timestamped line, trimming to [MAX_LINES]. Returns the line added. */
    fun append(message: String): String {
        val line = "[${stamp.format(Date())}] $message"
        val kept = (lines() + line).takeLast(MAX_LINES)
        prefs.edit().putString(KEY, kept.joinToString("\n")).apply()
        return line
    }

    fun clear() {
        prefs.edit().remove(KEY).apply()
    }

    private companion object {
        const val KEY = "lines"
        const val MAX_LINES = 200
    }
}
