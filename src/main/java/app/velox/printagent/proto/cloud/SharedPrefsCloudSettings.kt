/*
 * Persists per-target cloud settings in one private preferences file, keying each entry by its
 * kind and the target key. Setters remove the entry for null or blank input, and every write is
 * committed synchronously before returning.
 */
package app.velox.printagent.proto.cloud

import android.content.Context
import android.content.SharedPreferences
import java.util.UUID

/** SharedPreferences-backed CloudSettings; writes are committed synchronously. */
class SharedPrefsCloudSettings(context: Context) : CloudSettings {
    private val prefs: SharedPreferences = context.getSharedPreferences("cloud_settings", Context.MODE_PRIVATE)
    override fun installationId(targetKey: String): String {
        val key = "installation:$targetKey"
        prefs.getString(key, null)?.let { return it }
        // A random ID is created and stored only when none exists, so later calls for the same
        // target return it.
        return UUID.randomUUID().toString().also { prefs.edit().putString(key, it).commit() }
    }
    override fun confirmedBinding(targetKey: String): PrinterBinding? =
        BindingCodec.decode(prefs.getString("binding:$targetKey", null))
    override fun accountEmail(targetKey: String): String? =
        prefs.getString("email:$targetKey", null)?.takeIf { it.isNotBlank() }
    override fun saveAccountEmail(targetKey: String, email: String?) {
        prefs.edit().apply { if (email.isNullOrBlank()) remove("email:$targetKey") else putString("email:$targetKey", email) }.commit()
    }
    override fun saveConfirmedBinding(targetKey: String, binding: PrinterBinding?) {
        prefs.edit().apply { if (binding == null) remove("binding:$targetKey") else putString("binding:$targetKey", BindingCodec.encode(binding)) }.commit()
    }
}
