package app.velox.printagent.proto

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.graphics.drawable.GradientDrawable
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeLayoutTest {
    @Test
    fun homeLayoutInflatesWithThePinnedIds() {
        val context = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_Proto)
        val root = LayoutInflater.from(context).inflate(R.layout.activity_home, null)

        assertTrue(root.findViewById<ConnectionDiagramView>(R.id.diagram) != null)
        val card = root.findViewById<LinearLayout>(R.id.statusCard)
        assertTrue(card.background.mutate() is GradientDrawable)
        assertTrue(root.findViewById<TextView>(R.id.headline) != null)
        assertEquals("Histórico", root.findViewById<Button>(R.id.btnHistory).text.toString())
        assertEquals("CozinhaLabel Print", context.getString(R.string.app_name))
    }
}
