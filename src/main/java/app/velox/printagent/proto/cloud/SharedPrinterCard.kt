/*
 * Plain value describing one shared printer; only name and signal are required.
 */
package app.velox.printagent.proto.cloud

data class SharedPrinterCard(
    val name: String,
    val model: String?,
    val lastSignalAt: String?,
    val signal: String,
    val deviceName: String? = null,
)
