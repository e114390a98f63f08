/*
 * Concurrent set of answered keys, held only in memory. Remembering a key twice changes nothing.
 */
package app.velox.printagent.proto

import java.util.concurrent.ConcurrentHashMap

class InMemoryPrinterStatusMemory : PrinterStatusMemory {
    private val keys = ConcurrentHashMap.newKeySet<String>()
    override fun answered(key: String) = key in keys
    override fun remember(key: String) { keys.add(key) }
}
