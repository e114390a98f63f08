/*
 * Stores a discovered candidate as the confirmed printer in the activity's store, then switches
 * the store to TCP.
 */
package app.velox.printagent.proto

import app.velox.printagent.proto.discovery.Candidate

class ConfirmCandidateAction(
    private val activity: SetupActivity,
    private val candidate: Candidate
) : () -> Unit {
    override fun invoke() {
        activity.store.storeConfirmed(candidate)
        activity.store.useTcp()
    }
}
