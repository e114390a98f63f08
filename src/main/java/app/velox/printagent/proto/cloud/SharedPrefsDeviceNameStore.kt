/*
 * Keeps the user's custom device name in the app's private preferences; null clears it.
 */
package app.velox.printagent.proto.cloud

import android.content.Context
import android.content.SharedPreferences

class SharedPrefsDeviceNameStore(context: Context) : DeviceNameStore {
    private val prefs: SharedPreferences = context.getSharedPreferences("device_name", Context.MODE_PRIVATE)
    override fun custom(): String? = prefs.getString("custom", null)
    override fun saveCustom(name: String?) {
        prefs.edit().apply { if (name == null) remove("custom") else putString("custom", name) }.commit()
    }
}
