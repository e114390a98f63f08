/*
 * Opens TechnicalActivity for a linked phone. It checks that the account email and the point are
 * shown, that the copied support text includes the agent id and each named fact, and that the two
 * navigation buttons open MainActivity and CloudActivity.
 */
package app.velox.printagent.proto

import android.content.ClipboardManager
import android.content.Context
import android.widget.Button
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class TechnicalActivityTest {
    private val world = AppWorld()

    @After fun close() = world.close()

    @Test
    fun sectionsCopyAndTheButtonsToThePilotAndCloudScreens() {
        world.linkWithPrinter()
        val screen = Robolectric.buildActivity(TechnicalActivity::class.java).setup().get()
        val root = screen.window.decorView
        // Texts of every TextView in the window, read again on each call because the sections fill
        // in asynchronously.
        fun texts() = world.views(root).filterIsInstance<TextView>().map { it.text.toString() }
        world.waitFor { texts().contains(world.stubs.email) }
        assertTrue(texts().contains("Cozinha"))

        // The first Button whose text equals the label; it throws if there is none.
        fun button(label: String) = world.views(root).filterIsInstance<Button>().first { it.text == label }
        button("Copiar informações para o suporte").performClick()
        val clip = (world.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertTrue(clip.getItemAt(0).text.contains(world.controller.identity()!!.agentId))
        // Each fact label must appear followed by a colon and a space in the copied text.
        for (fact in listOf("Situação da impressora", "Estado do agente", "Último sinal enviado", "Última busca de etiquetas", "Último lote")) {
            assertTrue(fact, clip.getItemAt(0).text.contains("$fact: "))
        }

        button("Impressora, protocolo e rede").performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
        button("Cloud e vínculo").performClick()
        assertEquals(CloudActivity::class.java.name, shadowOf(screen).nextStartedActivity.component!!.className)
    }
}
