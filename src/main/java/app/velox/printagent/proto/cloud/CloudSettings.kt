package app.velox.printagent.proto.cloud

/**
 * Persisted settings the engine remembers across restarts.
 */
interface CloudSettings {
    /** Persisted confirmed printer for [targetKey], or null. */
    fun confirmedBinding(targetKey: String): PrinterBinding?

    /** Persist [binding] as the confirmed printer for [targetKey]. */
    fun saveConfirmedBinding(targetKey: String, binding: PrinterBinding?)

    /** Persisted account email for [targetKey], or null. */
    fun accountEmail(targetKey: String): String?

    /** Persist the account email for [targetKey]. */
    fun saveAccountEmail(targetKey: String, email: String?)

    /** Stable per-installation id. */
    fun installationId(targetKey: String): String
}
