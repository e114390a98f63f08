/*
 * Classifies scanned or bonded Bluetooth devices as possible printers and arranges them for a
 * picker. spp reads cached SDP UUIDs, and likelyPrinter builds on it. sort and label both reuse
 * those two verdicts, so a change to them moves a device's group and its hint text together.
 * Addresses are compared only in normalized form.
 */
package app.velox.printagent.proto

object BluetoothCandidates {

    const val SPP_UUID = "00001101-0000-1000-8000-00805f9b34fb"
    const val MAJOR_IMAGING = 0x600

    private val PRINTER_WORDS =
        listOf("print", "impress", "label", "etiq", "oia", "tspl", "tsc", "zebra", "elgin", "xprinter", "gprinter", "bixolon")

    /**
     * Does the device serve the printer profile, as far as cached SDP can tell?
     * No UUIDs at all reads as UNKNOWN.
     */
    fun spp(d: BtDeviceInfo): SppSupport {
        val uuids = d.uuids
        if (uuids.isNullOrEmpty()) return SppSupport.UNKNOWN
        return if (uuids.any { it.equals(SPP_UUID, ignoreCase = true) }) SppSupport.YES else SppSupport.NO
    }

    /**
     * Do we think this is a printer? Name hints for the printer vendors, or the
     * imaging device class. Never overrides [spp], which is the stronger
     * evidence of the two.
     */
    fun likelyPrinter(d: BtDeviceInfo): Boolean {
        // An SPP result of NO ends the check. Otherwise any one of three signals suffices: SPP
        // YES, the imaging major class, or a name hint. For example, UNKNOWN UUIDs with the name
        // "Zebra ZD" pass on "zebra".
        if (spp(d) == SppSupport.NO) return false
        val name = (d.name ?: "").lowercase()
        return spp(d) == SppSupport.YES || d.majorClass == MAJOR_IMAGING ||
            PRINTER_WORDS.any { it in name }
    }

    /**
     * Dedupe by address (keeping the bonded flavour of a device that reported
     * twice) and order it: likely printers first, then the rest, then the
     * devices that cannot be a printer, each group by name.
     */
    fun sort(devices: List<BtDeviceInfo>): List<BtDeviceInfo> =
        devices
            .filter { BluetoothIds.normalize(it.address) != null }
            .groupBy { BluetoothIds.normalize(it.address) }
            .map { (_, same) -> same.firstOrNull { it.bonded } ?: same.first() }
            .sortedWith(compareBy({
                // Likely printers get key 0, other devices 1, and SPP-NO devices 2. Within a
                // group, a blank name sorts as "~", which comes after lowercase letters, so
                // unnamed devices end up last.
                when {
                    spp(it) == SppSupport.NO -> 2
                    likelyPrinter(it) -> 0
                    else -> 1
                }
            }, { (it.name ?: "").ifBlank { "~" }.lowercase() }))

    /** How a candidate reads in the picker: name, address suffix and the reason to believe it. */
    fun label(d: BtDeviceInfo): String {
        val name = d.name?.trim()?.ifBlank { null } ?: "Dispositivo sem nome"
        // A malformed address yields a null tag, and the label then carries no suffix.
        val tag = BluetoothIds.normalize(d.address)?.let(BluetoothIds::suffix)
        val hint = when {
            spp(d) == SppSupport.NO -> " — não é impressora compatível"
            likelyPrinter(d) -> " — impressora"
            else -> ""
        }
        val bond = if (d.bonded) "" else " (não pareada)"
        // For example, a bonded device named "TSC" at 00:11:22:33:5F:1A that has SPP reads as "TSC
        // …5F1A — impressora".
        return "$name ${tag ?: ""}$hint$bond".trim()
    }
}
