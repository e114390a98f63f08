/*
 * Persists the user's custom device name: custom() reads it, saveCustom() writes it.
 */
package app.velox.printagent.proto.cloud

/** Где хранить пользовательское имя устройства. */
interface DeviceNameStore {
    fun custom(): String?
    fun saveCustom(name: String?)
}
