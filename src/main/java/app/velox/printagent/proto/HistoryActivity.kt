/*
 * Shows the current target's recent print transmissions as a vertical list of cards, each coloured
 * by its result and captioned with a time and a support code. The list is reloaded every time the
 * screen becomes visible. The history is fetched away from the main thread, then handed to render
 * on the main thread through a Handler.
 */
package app.velox.printagent.proto

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Lists the transmission history of the current target, built from [TransmissionHistory.items],
 * with each entry's result and support code.
 */
class HistoryActivity : AppCompatActivity() {

    /**
     * Bound to the main looper so that render, which changes views, runs on the UI thread even
     * though the fetch does not.
     */
    private val ui = Handler(Looper.getMainLooper())
    /**
     * Used only inside render, which runs on the main thread. The pattern gives day/month and
     * 24-hour time without a year.
     */
    private val time = SimpleDateFormat("dd/MM HH:mm", Locale.US)

    /**
     * The Up arrow enabled in onCreate just closes this screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = "Histórico"
    }

    override fun onStart() {
        super.onStart()
        // With no target the method returns early and the list keeps whatever it last showed.
        val target = AgentRuntime.target() ?: return
        AgentRuntime.execute {
            // Asks the controller for at most 50 entries and maps them to HistoryItem rows.
            val items = TransmissionHistory.items(AgentRuntime.controller(target).history(50))
            ui.post { render(items) }
        }
    }

    private fun render(items: List<HistoryItem>) {
        val list = findViewById<LinearLayout>(R.id.historyList)
        list.removeAllViews()
        // The empty-state view is shown only when there are no entries, so the previous rows are
        // cleared before this check.
        findViewById<View>(R.id.historyEmpty).visibility = if (items.isEmpty()) View.VISIBLE else View.GONE
        // Converts 12 dp to pixels. For example, at density 2.0 the padding is 24 px and the gap
        // below each card is 12 px.
        val pad = (12 * resources.displayMetrics.density).toInt()
        for (item in items) {
            val color = when (item.result) {
                TransmissionResult.SENT -> R.color.vc_state_ok
                TransmissionResult.UNCERTAIN -> R.color.vc_state_warn
                // Any result not listed here falls back to the muted text colour.
                TransmissionResult.NOT_SENT, TransmissionResult.REFUSED -> R.color.vc_state_error
                else -> R.color.vc_text_muted
            }
            val row = LinearLayout(this)
            row.orientation = LinearLayout.VERTICAL
            row.setBackgroundResource(R.drawable.bg_card)
            row.setPadding(pad, pad, pad, pad)
            row.layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT,
            ).apply { bottomMargin = pad / 2 }
            val outcome = TextView(this)
            outcome.text = item.result.label
            outcome.textSize = 15f
            outcome.setTextColor(ContextCompat.getColor(this, color))
            row.addView(outcome)
            val caption = TextView(this)
            caption.text = "${time.format(Date(item.atMs))} · código ${item.supportCode}"
            caption.textSize = 13f
            caption.setTextColor(ContextCompat.getColor(this, R.color.vc_text_muted))
            row.addView(caption)
            list.addView(row)
        }
    }
}
