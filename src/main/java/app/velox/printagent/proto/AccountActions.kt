/*
 * Builds the account dialog from Account.view and routes its buttons to three exits: switching
 * accounts, signing out, or signing in when nothing is linked. Each button first dismisses the
 * card and then opens a confirmation or setup, so only one dialog is up at a time. Sign-out pauses
 * the agent and asks the controller to forget the pairing on AgentRuntime's executor, then returns
 * to the UI thread to log and reopen setup. Switching only logs and starts setup with a relogin
 * extra, leaving the current link running.
 */
package app.velox.printagent.proto

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/**
 * The account card and its actions, shared by every screen that shows the
 * account. Unlinking sits on a different button (and behind a confirmation)
 * from the switch action.
 */
object AccountActions {

    /** Opens the account card. */
    fun showCard(activity: AppCompatActivity, email: String?, linked: Boolean) {
        val view = Account.view(email, linked)

        val dialogView = activity.layoutInflater.inflate(R.layout.dialog_account, null)
        val dialog = AlertDialog.Builder(activity).setView(dialogView).create()
        // Tapping outside the card closes it without taking any action.
        dialog.setCanceledOnTouchOutside(true)

        dialogView.findViewById<ImageButton>(R.id.accountDialogClose)
            .setOnClickListener { dialog.dismiss() }

        val emailRow = dialogView.findViewById<View>(R.id.accountDialogEmailRow)
        val emailText = dialogView.findViewById<TextView>(R.id.accountDialogEmail)
        val switchButton = dialogView.findViewById<TextView>(R.id.accountDialogSwitch)
        val hintText = dialogView.findViewById<TextView>(R.id.accountDialogHint)
        val signOutButton = dialogView.findViewById<TextView>(R.id.accountDialogSignOut)
        val signInButton = dialogView.findViewById<TextView>(R.id.accountDialogSignIn)

        if (linked) {
            emailText.text = view.title
            // The hint line appears only when the e-mail is unknown; otherwise the e-mail row
            // carries the address by itself.
            if (!view.emailKnown) {
                hintText.visibility = View.VISIBLE
                hintText.text = view.hint
            }
            // Switch replaces the credential without unlinking; it still goes
            // through a confirmation.
            switchButton.setOnClickListener {
                dialog.dismiss()
                confirmSwitch(activity)
            }
            // The destructive action is the one that needs the confirmation.
            signOutButton.setOnClickListener {
                dialog.dismiss()
                confirmSignOut(activity)
            }
        } else {
            // Nothing is linked: hide the e-mail row and sign-out, offer sign-in.
            emailRow.visibility = View.GONE
            hintText.visibility = View.VISIBLE
            // Title and hint are merged into one line because the row that would carry the title
            // is hidden.
            hintText.text = "${view.title}. ${view.hint}"
            signOutButton.visibility = View.GONE
            signInButton.visibility = View.VISIBLE
            signInButton.setOnClickListener {
                dialog.dismiss()
                activity.startActivity(Intent(activity, SetupActivity::class.java))
            }
        }
        dialog.show()
    }

    /** Confirmation before signing in with another account. */
    fun confirmSwitch(activity: AppCompatActivity) {
        AlertDialog.Builder(activity)
            .setTitle(Account.SWITCH_TITLE)
            .setMessage(Account.SWITCH_MESSAGE)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Continuar") { _, _ ->
                AttemptLog(activity).append("CONTA | operador pediu para entrar com outra conta")
                // Only the positive button logs and launches setup; Cancel just closes the dialog.
                activity.startActivity(
                    Intent(activity, SetupActivity::class.java).putExtra("from", "relogin")
                )
            }
            .show()
    }

    /** The only button that unlinks. The agent is paused first, then the
     * pairing is forgotten off the UI thread and setup is reopened. */
    fun confirmSignOut(activity: AppCompatActivity) {
        // With no current target, no dialog is shown and the tap is silently ignored.
        val target = AgentRuntime.target() ?: return
        AlertDialog.Builder(activity)
            .setTitle(Account.SIGN_OUT_TITLE)
            .setMessage(Account.SIGN_OUT_MESSAGE)
            .setNegativeButton("Cancelar", null)
            .setPositiveButton("Deslogar") { _, _ ->
                AgentRuntime.pause("Conta desconectada pelo operador")
                AgentRuntime.execute {
                    // forget runs on the agent's executor, not the main thread, and everything
                    // after it in this block runs only once it returns.
                    AgentRuntime.controller(target).forget()
                    // Logging, navigation and finish run on the UI thread, hence the hop back.
                    activity.runOnUiThread {
                        AttemptLog(activity).append(
                            "VÍNCULO | conta desconectada pelo operador em ${target.label}"
                        )
                        activity.startActivity(
                            Intent(activity, SetupActivity::class.java)
                                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        )
                        // Closes the calling screen once setup has been started, so it does not
                        // stay open over a forgotten pairing.
                        activity.finish()
                    }
                }
            }
            .show()
    }
}

/** Renders an AccountView's initial on a TextView, adding the start login icon when asked. */
fun TextView.showAccount(v: AccountView) {
    text = v.initial
    setCompoundDrawablesWithIntrinsicBounds(
        if (v.showLoginIcon) R.drawable.ic_login else 0, 0, 0, 0
    )
}
