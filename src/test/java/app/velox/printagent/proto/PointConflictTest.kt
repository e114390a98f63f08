/*
 * Runs SetupActivity's account step through AppWorld when the chosen point, Cozinha, already has
 * another controller enrolled in the stub cloud. The cases are: a blank name that lists the
 * points, then sharing after a replace refused by a signal; replacing a silent phone after first
 * backing out of the confirm; and adopting this phone's own earlier install. Each test ends by
 * checking which agents the stub cloud keeps under Cozinha and which are revoked.
 */
package app.velox.printagent.proto

import android.content.Intent
import android.provider.Settings
import android.widget.EditText
import app.velox.printagent.proto.cloud.ActionOutcome
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Setup's account step against a point name that another phone of the account already holds. */
@RunWith(RobolectricTestRunner::class)
class PointConflictTest {
    private val world = AppWorld()
    /**
     * The sharing dialog's title for Cozinha, taken from the app's own text helper.
     */
    private val shared = PointShareTexts.sharedTitle("Cozinha")
    /**
     * Title of the replace confirmation, which the tests both cancel and confirm.
     */
    private val replace = "Substituir o aparelho antigo?"

    /**
     * Login needs the anon key saved first; without it the account step fails.
     */
    @Before fun saveKey() { world.saveAnonKey() }

    @After fun close() = world.close()

    /** Another phone of the account enrolled in Cozinha; it has not spoken to the cloud since. */
    private fun otherPhone(deviceKey: String = "", deviceName: String = "") =
        world.stubs.controller(deviceKey = deviceKey, deviceName = deviceName).also {
            // Enrolls the other controller under Cozinha with the stub account. Unlike
            // StubWorld.link, it confirms no printer.
            assertTrue(it.enroll(world.stubs.email, world.stubs.password, world.stubs.settings.anonKey, "Cozinha") is ActionOutcome.Ok)
        }

    /**
     * Logs in through SetupActivity with [point] typed as the place name; an empty name leads to
     * the point list.
     */
    private fun logIn(point: String) = world.logInThroughSetup(Intent(world.app, SetupActivity::class.java), point = point)

    /**
     * The stub cloud's record of the agent that this phone's controller was enrolled as.
     */
    private fun linkedAgent() = world.stubs.cloud.agent(world.controller.identity()!!.agentId)!!

    @Test
    fun aBlankNameListsThePointsAReplaceRefusedByASignalThenSharingJoinsAndRenamesTheDevice() {
        // The other phone carries this phone's own device name, and after the share a device-name
        // dialog is expected.
        val other = otherPhone(deviceName = AgentRuntime.deviceName())
        logIn("")
        world.tap("Onde este aparelho vai imprimir?", "Cozinha · 1 aparelho")
        world.tap(shared, "Substituir")
        // The other phone speaks up before the replace is confirmed.
        assertTrue(other.confirmProtocol(world.stubs.binding) is ActionOutcome.Ok)
        world.press(replace)
        // The replace is refused because the other phone signalled; dismissing the notice brings
        // the sharing dialog back.
        world.press("O outro aparelho voltou a dar sinal")
        world.tap(shared, PointShareTexts.continueAs("Cozinha"))

        world.waitFor { world.controller.identity() != null }
        // Sharing keeps both agents under Cozinha.
        assertEquals(2, world.stubs.cloud.agentsOf("Cozinha").size)
        val rename = world.dialog(PointShareTexts.DEVICE_NAME_TITLE)
        world.views(rename.window!!.decorView).filterIsInstance<EditText>().single().setText("Caixa")
        world.tap(PointShareTexts.DEVICE_NAME_TITLE, "Salvar")
        // The new name reaches the cloud asynchronously, hence the wait.
        world.waitFor { linkedAgent().deviceName == "Caixa" }
    }

    @Test
    fun aSilentPhoneIsReplacedAndBackFromTheConfirmReturnsToTheList() {
        val other = otherPhone()
        logIn("Cozinha")
        world.tap(shared, "Substituir")
        // The negative button backs out of the confirm to the sharing dialog, which is tapped
        // again.
        world.press(replace, android.content.DialogInterface.BUTTON_NEGATIVE)
        world.tap(shared, "Substituir")
        world.press(replace)

        world.waitFor { world.controller.identity() != null }
        // The silent phone is revoked, and agentsOf lists only this phone's agent.
        assertTrue(world.stubs.cloud.agent(world.stubs.agentId(other))!!.revoked)
        assertEquals(listOf(linkedAgent()), world.stubs.cloud.agentsOf("Cozinha"))
    }

    @Test
    fun thisPhonesEarlierInstallIsAdoptedAndStopsReceiving() {
        // Sets Robolectric's ANDROID_ID so this install derives the same device key as the earlier
        // enrollment.
        Settings.Secure.putString(world.app.contentResolver, Settings.Secure.ANDROID_ID, "5d1f0c2a9b8e7f64")
        val earlier = otherPhone(deviceKey = DeviceKey.fromPlatformId("5d1f0c2a9b8e7f64")!!)
        logIn("Cozinha")
        // No sharing here: the card of this phone's own install already says "Continuar como".
        world.tap(PointConflictTexts.title("Cozinha"), "Continuar como \"Cozinha\"")
        // Pressing in the adopt dialog links this phone in place of the earlier install.
        world.press(PointConflictTexts.adoptTitle("Cozinha"))

        world.waitFor { world.controller.identity() != null }
        // The earlier install's agent is revoked, and only this phone's agent remains.
        assertTrue(world.stubs.cloud.agent(world.stubs.agentId(earlier))!!.revoked)
        assertEquals(listOf(linkedAgent()), world.stubs.cloud.agentsOf("Cozinha"))
    }
}
