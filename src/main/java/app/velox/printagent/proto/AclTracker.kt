/*
 * Keeps one mutable entry per upper-cased address; connected and disconnected update it in place,
 * and the AclMonitor queries read it. The volatile fields let reads on other threads see the
 * latest writes.
 */
package app.velox.printagent.proto

import java.util.concurrent.ConcurrentHashMap

/**
 * [AclMonitor] fed by the Android ACL broadcasts (see [AndroidAcl]). Takes
 * pre-extracted addresses and an injected clock; addresses are matched
 * case-insensitively.
 */
class AclTracker(private val nowNs: () -> Long = System::nanoTime) : AclMonitor {
    private class Entry(@Volatile var up: Boolean, @Volatile var lastUpAtNs: Long?)

    private val byAddress = ConcurrentHashMap<String, Entry>()

    fun connected(address: String) {
        val e = byAddress.getOrPut(address.uppercase()) { Entry(false, null) }
        e.up = true
        e.lastUpAtNs = nowNs()
    }

    fun disconnected(address: String) {
        // An address not seen before gets an entry here too, so isUp turns false rather than null.
        // lastUpAtNs keeps its value across disconnects.
        val e = byAddress.getOrPut(address.uppercase()) { Entry(false, null) }
        e.up = false
    }

    override fun isUp(address: String): Boolean? =
        byAddress[address.uppercase()]?.up

    override fun lastUpAtNs(address: String): Long? =
        byAddress[address.uppercase()]?.lastUpAtNs
}
