/*
 * Exercises PrintAgentService under Robolectric with a linked controller and the stub printer: the
 * ongoing notification's text, the pause action, a changed printer that raises an alert, and
 * stopping or resuming by link state and the saved wish to run. AgentRuntime is shared process
 * state, so each test waits for its snapshot to reach WAITING before acting.
 */
package app.velox.printagent.proto

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrintAgentServiceTest {
    private val world = AppWorld()

    @After fun close() = world.close()

    /**
     * Text of the last notification the service passed to startForeground.
     */
    private fun ongoingText(service: PrintAgentService) =
        shadowOf(service).lastForegroundNotification.extras.getString(NotificationCompat.EXTRA_TEXT)

    @Test
    fun ongoingNotificationFollowsTheSessionAndItsPauseActionPauses() {
        world.linkWithPrinter()
        val service = world.startAgent().get()
        world.waitFor { AgentRuntime.lastSnapshot?.state?.name == "WAITING" }
        val manager = world.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        world.waitFor {
            // Notification id 1 is the ongoing one, and its text is polled until the ready line
            // shows.
            shadowOf(manager).getNotification(1)?.extras?.getString(NotificationCompat.EXTRA_TEXT) == "Pronto para receber etiquetas"
        }
        // The foreground notification's text equals ServiceNotifications.ongoing for a null
        // argument.
        assertEquals(ServiceNotifications.ongoing(null).text, ongoingText(service))

        // Delivers the pause intent directly with startId 2. It clears desiredActive and makes the
        // service stop itself.
        service.onStartCommand(Intent(world.app, PrintAgentService::class.java).setAction(PrintAgentService.ACTION_PAUSE), 0, 2)
        assertFalse(AgentRuntime.desiredActive)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test
    fun aChangedPrinterRaisesTheConfirmAlertAndStopsTheService() {
        world.linkWithPrinter()
        val service = world.startAgent().get()
        world.waitFor { AgentRuntime.lastSnapshot?.state?.name == "WAITING" }
        // Saves a manual destination on port 1, which differs from the confirmed binding, then
        // forces a poll so the change is seen now rather than at the next interval.
        DestinationStore(world.app).saveManual("127.0.0.1", "1", PrintProtocol.ZPL, false)
        AgentRuntime.pollNowIfRunning()

        val manager = world.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Id 2 holds the alert, whose title must be the confirm-printer alert's.
        world.waitFor { shadowOf(manager).getNotification(2) != null }
        assertEquals(AlertKind.CONFIRM_PRINTER.title,
            shadowOf(manager).getNotification(2).extras.getString(NotificationCompat.EXTRA_TITLE))
        world.waitFor { shadowOf(service).isStoppedBySelf }
    }

    @Test
    fun withoutALinkItStopsItselfAndARestartBySystemResumesALinkedAgent() {
        // Without a link, the service stops itself after its first start command.
        val unlinked = world.service(null).startCommand(0, 1).get()
        world.waitFor { shadowOf(unlinked).isStoppedBySelf }

        world.linkWithPrinter()
        // Writes the persisted wish to run directly, as a process that died while running would
        // have left it.
        world.app.getSharedPreferences("agent_runtime", 0).edit().putBoolean("desiredActive", true).commit()
        // Recreated by the system after the process died: no intent.
        val restarted = world.service(null).get()
        // A null intent with START_FLAG_RETRY is how a system restart arrives, and the service
        // must resume the session from the saved flag.
        restarted.onStartCommand(null, android.app.Service.START_FLAG_RETRY, 1)
        world.waitFor { AgentRuntime.session(world.target).isRunning && AgentRuntime.lastSnapshot?.state?.name == "WAITING" }
        assertFalse(shadowOf(restarted).isStoppedBySelf)
    }
}
