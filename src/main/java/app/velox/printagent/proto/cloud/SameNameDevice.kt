/*
 * Describes one device that shares a name, with its point, platform, last signal and printer
 * relation.
 */
package app.velox.printagent.proto.cloud

data class SameNameDevice(
    val pointId: String,
    val name: String,
    val model: String?,
    val platform: String?,
    val deviceName: String?,
    val lastSignalAt: String?,
    val signal: String,
    val printer: String,
) {
    /**
     * Falls back from the device name to the model, then to the fixed text "Aparelho" when both
     * are null.
     */
    val label: String get() = deviceName ?: model ?: "Aparelho"
}
