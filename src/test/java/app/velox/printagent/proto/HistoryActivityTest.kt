/*
 * Checks HistoryActivity against real polls. With nothing processed it shows the empty text. Then
 * one good ZPL label and one queued as corrupt are polled in turn, and a newly built screen must
 * list one coloured card per job, newest first.
 */
package app.velox.printagent.proto

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HistoryActivityTest {
    private val world = AppWorld()

    @After fun close() = world.close()

    @Test
    fun showsOneColouredCardPerJobNewestFirstOrTheEmptyText() {
        world.linkWithPrinter()
        val empty = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        world.waitFor { empty.findViewById<View>(R.id.historyEmpty).visibility == View.VISIBLE }

        val agentId = world.controller.identity()!!.agentId
        val sent = world.stubs.cloud.queueLabel(agentId, "ZPL", "^XA^FDOk^FS^XZ")
        world.controller.pollOnce(AgentRuntime.binding()!!)
        // The short sleep keeps the two jobs' times apart, so newest-first order is decided: the
        // refused job, polled second, must come first.
        Thread.sleep(5)
        val refused = world.stubs.cloud.queueLabel(agentId, "ZPL", "^XA^FDX^FS^XZ", corrupt = true)
        world.controller.pollOnce(AgentRuntime.binding()!!)

        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val list = history.findViewById<LinearLayout>(R.id.historyList)
        world.waitFor { list.childCount == 2 }
        assertEquals(View.GONE, history.findViewById<View>(R.id.historyEmpty).visibility)
        // Each card is a LinearLayout: child 0 holds the result label, child 1 the caption.
        val rows = (0 until 2).map { (list.getChildAt(it) as LinearLayout).getChildAt(0) as TextView }
        assertEquals(listOf(TransmissionResult.REFUSED.label, TransmissionResult.SENT.label), rows.map { it.text.toString() })
        // rows[1] is the job that was sent, shown in the ok colour.
        assertEquals(ContextCompat.getColor(history, R.color.vc_state_ok), rows[1].currentTextColor)
        val caption = ((list.getChildAt(1) as LinearLayout).getChildAt(1) as TextView).text.toString()
        // The caption ends with the first 8 characters of the job id.
        assertEquals(true, caption.endsWith("código ${sent.id.take(8)}"))
        assertEquals(true, refused.status == "failed")
    }
}
