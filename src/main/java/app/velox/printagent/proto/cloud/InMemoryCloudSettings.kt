/*
 * Keeps per-target settings in three plain maps keyed by targetKey, with no locking, and they last
 * only as long as the instance; passing null to a save method removes that key's entry.
 */
package app.velox.printagent.proto.cloud

import java.util.UUID

class InMemoryCloudSettings : CloudSettings {
    private val ids = mutableMapOf<String, String>()
    private val bindings = mutableMapOf<String, PrinterBinding>()
    private val emails = mutableMapOf<String, String>()
    override fun accountEmail(targetKey: String): String? = emails[targetKey]
    override fun saveAccountEmail(targetKey: String, email: String?) {
        if (email == null) emails.remove(targetKey) else emails[targetKey] = email
    }

    /**
     * Makes a random UUID the first time a key is asked for and returns that same value
     * afterwards.
     */
    override fun installationId(targetKey: String): String =
        ids.getOrPut(targetKey) { UUID.randomUUID().toString() }

    override fun confirmedBinding(targetKey: String): PrinterBinding? = bindings[targetKey]

    override fun saveConfirmedBinding(targetKey: String, binding: PrinterBinding?) {
        if (binding == null) bindings.remove(targetKey) else bindings[targetKey] = binding
    }
}
