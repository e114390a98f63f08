/*
 * The start here: runs the app in its host, Robolectric, against the stand-ins. It starts the stub
 * cloud and printer, points the app's Cloud choice at the stub, lets Robolectric create
 * PrintAgentApp from the manifest, opens the launcher activity, lets it settle (following the
 * screen it hands over to), prints the screen's visible texts and writes a PNG screenshot. Run
 * through the README's start command.
 */
package stubs

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val settings = StubSettings.fromSystem()
        CloudStub(settings).start().use { cloud ->
            PrinterStub(settings).start().use {
                val app = RuntimeEnvironment.getApplication()
                println("App: ${app.javaClass.name}; stub cloud at ${cloud.url}")
                app.getSharedPreferences("cloud_ui", Context.MODE_PRIVATE).edit()
                    .putString("target", "local").putString("localServer", cloud.url)
                    .putString("localSupabase", cloud.url).putString("anonKey", settings.anonKey).commit()
                val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)
                    ?: Intent(Intent.ACTION_MAIN).setPackage(app.packageName)
                var activity = open(launcher)
                // A screen that hands over to another (Home to Setup for an unlinked phone) is followed.
                shadowOf(activity).nextStartedActivity?.let { activity = open(it) }
                val root = activity.window.decorView
                println("Screen: ${activity.javaClass.simpleName}")
                texts(root).forEach { println("  $it") }
                val file = File("target/screenshots/start.png").absoluteFile
                file.parentFile.mkdirs()
                val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("Screenshot: ${file.path}")
            }
        }
    }

    /** Creates the activity that [intent] names and lets it settle. */
    private fun open(intent: Intent): android.app.Activity {
        val activityClass = Class.forName(intent.component!!.className).asSubclass(android.app.Activity::class.java)
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        val until = System.currentTimeMillis() + 3_000
        while (System.currentTimeMillis() < until) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
        return activity
    }

    private fun texts(v: View): List<String> = when {
        v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
