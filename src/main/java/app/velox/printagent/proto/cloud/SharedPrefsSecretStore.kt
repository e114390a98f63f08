/*
 * Keeps each target's agent identity in the app's private preferences, so an enrolled phone stays
 * enrolled after the process restarts.
 */
package app.velox.printagent.proto.cloud

import android.content.Context
import android.content.SharedPreferences

class SharedPrefsSecretStore(context: Context) : SecretStore {
    private val prefs: SharedPreferences = context.getSharedPreferences("agent_identity", Context.MODE_PRIVATE)
    override fun load(targetKey: String): AgentIdentity? =
        prefs.getString(targetKey, null)?.let { AgentIdentity.fromJson(it) }
    override fun save(identity: AgentIdentity) {
        prefs.edit().putString(identity.targetKey, identity.toJson()).commit()
    }
    override fun clear(targetKey: String) {
        prefs.edit().remove(targetKey).commit()
    }
}
