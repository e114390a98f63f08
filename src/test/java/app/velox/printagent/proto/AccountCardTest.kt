/*
 * Drives the account dialog on Home under Robolectric through AppWorld's stub cloud and printer.
 * Each test opens Home, waits for it to load and opens the dialog, then checks what it shows when
 * linked or unlinked. Switching accounts and signing out must both go through their confirmation
 * dialogs and end by starting SetupActivity.
 */
package app.velox.printagent.proto

import android.view.View
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccountCardTest {
    private val world = AppWorld()

    @After fun close() = world.close()

    /**
     * Home has finished loading once its headline has text; only then is the account button
     * clicked, and the dialog's root view is returned for lookups.
     */
    private fun openCard(): Pair<HomeActivity, View> {
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        world.waitFor { home.findViewById<TextView>(R.id.headline).text.isNotEmpty() }
        home.findViewById<View>(R.id.btnAccount).performClick()
        return home to world.dialog().window!!.decorView
    }

    @Test
    fun linkedCardShowsTheEmailAndSwitchLinksThePhoneToTheOtherAccountThroughSetup() {
        world.saveAnonKey()
        world.linkWithPrinter()
        val before = world.controller.identity()!!
        val (home, card) = openCard()
        assertEquals(world.stubs.email, card.findViewById<TextView>(R.id.accountDialogEmail).text.toString())
        assertEquals(View.GONE, card.findViewById<View>(R.id.accountDialogSignIn).visibility)

        card.findViewById<View>(R.id.accountDialogSwitch).performClick()
        // The switch button only asks for confirmation; Setup starts after the positive button is
        // pressed.
        world.press(Account.SWITCH_TITLE)
        val next = shadowOf(home).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, next.component!!.className)
        assertEquals("relogin", next.getStringExtra("from"))

        // The stub's last account is taken as the other account, and the differing tenant ids
        // checked below confirm that it is one.
        val (email, password) = world.stubs.settings.accounts.entries.last().toPair()
        world.logInThroughSetup(next, email, password)
        world.waitFor { world.controller.accountEmail() == email }
        val after = world.controller.identity()!!
        assertNotEquals(before.tenantId, after.tenantId)
        // Both agents are listed under the point "Cozinha", first the old one and then the new
        // one, so the switch enrolls a new agent instead of moving the old one.
        assertEquals(listOf(before.agentId, after.agentId), world.stubs.cloud.agentsOf("Cozinha").map { it.id })
    }

    @Test
    fun signingOutPausesForgetsTheLinkAndOpensSetup() {
        world.linkWithPrinter()
        world.startAgent()
        val (home, card) = openCard()
        card.findViewById<View>(R.id.accountDialogSignOut).performClick()
        world.press(Account.SIGN_OUT_TITLE)

        world.waitFor { home.isFinishing }
        // After sign-out the agent must no longer want to run, and the identity must be gone.
        assertFalse(AgentRuntime.desiredActive)
        assertNull(world.controller.identity())
        assertEquals(SetupActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }

    @Test
    fun signingInWhenUnlinkedOpensSetup() {
        val (home, card) = openCard()
        // With no link, the email row stays hidden.
        assertEquals(View.GONE, card.findViewById<View>(R.id.accountDialogEmailRow).visibility)
        card.findViewById<View>(R.id.accountDialogSignIn).performClick()
        assertEquals(SetupActivity::class.java.name, shadowOf(home).nextStartedActivity.component!!.className)
    }
}
