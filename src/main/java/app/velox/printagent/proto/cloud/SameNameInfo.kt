/*
 * Lists the devices that share a name and whether the device name is already taken.
 */
package app.velox.printagent.proto.cloud

/**
 * Aparelhos homônimos; [samePrinter] filtra os que usam a mesma impressora.
 */
data class SameNameInfo(
    val name: String,
    val devices: List<SameNameDevice>,
    val deviceNameTaken: Boolean,
) {
    /**
     * Recomputed on each access; only devices whose printer field equals "same" are kept.
     */
    val samePrinter: List<SameNameDevice> get() = devices.filter { it.printer == "same" }
}
