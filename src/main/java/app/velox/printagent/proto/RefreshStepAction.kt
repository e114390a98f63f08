/*
 * Gathers identity and binding facts from the controller and the store. Then, on the ui handler,
 * it picks the setup step, finishing to home when done and re-rendering otherwise.
 */
package app.velox.printagent.proto

import app.velox.printagent.proto.cloud.CloudTarget

class RefreshStepAction(
    private val target: CloudTarget,
    private val activity: SetupActivity
) : () -> Unit {
    override fun invoke() {
        val controller = AgentRuntime.controller(target)
        val hasIdentity = controller.identity() != null
        val hasBinding = activity.store.binding() != null
        val confirmed = controller.confirmedBinding()
        // This is true only when the controller's confirmed binding equals the store's current
        // binding; a null confirmed binding counts as false.
        val hasConfirmed = confirmed?.let {
            it == activity.store.binding()
        } ?: false
        val facts = SetupFacts(hasIdentity, hasBinding, hasConfirmed, activity.redoPrinter, activity.forceLogin)
        activity.ui.post {
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(facts.linked)
            val previous = activity.step
            activity.step = SetupStep.of(facts)
            if (activity.step == SetupStep.DONE) {
                activity.finishToHome()
                return@post
            }
            // Printer mode resets to CHOOSE only on entering the printer step, so re-renders
            // within that step keep the current mode.
            if (activity.step == SetupStep.PRINTER && previous != SetupStep.PRINTER) {
                activity.printerMode = SetupActivity.PrinterMode.CHOOSE
            }
            activity.render()
        }
    }
}
