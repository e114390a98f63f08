/*
 * Holds one optional custom name in a field; null clears it.
 */
package app.velox.printagent.proto.cloud

class InMemoryDeviceNameStore(private var value: String? = null) : DeviceNameStore {
    override fun custom(): String? = value
    override fun saveCustom(name: String?) { value = name }
}
