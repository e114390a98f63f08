/*
 * Groups, under one name, the devices reported as having that same name.
 */
package app.velox.printagent.proto.cloud

data class PrinterDiffersInfo(
    val name: String,
    val devices: List<SameNameDevice>,
)
