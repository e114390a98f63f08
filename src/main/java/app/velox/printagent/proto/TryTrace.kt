/*
 * Records the outcome of a single send attempt. It stores the via and the stage reached as
 * strings, a success flag, optional failure details, per-step timings in ms, byte counts and ACL
 * link flags.
 */
package app.velox.printagent.proto

/**
 * O diário de UMA tentativa: em qual estágio falhou
 * (prepare/connect/write/drain/verify/close), por qual via (held, fresh ou
 * preconnect) e quanto tempo cada etapa levou.
 */
data class TryTrace(
    val via: String,
    val stage: String,
    val ok: Boolean,
    val kind: FailureKind? = null,
    val errorClass: String? = null,
    val message: String? = null,
    val ms: Map<String, Long> = emptyMap(),
    val bytes: Long? = null,
    val total: Int? = null,
    val aclBefore: Boolean? = null,
    val aclUp: Boolean? = null,
    val aclUpMs: Long? = null,
) {
    /**
     * via and stage are plain strings, so these constants are the shared spellings. Code that
     * produces or compares traces should use them rather than string literals.
     */
    companion object {
        const val VIA_HELD = "held"
        const val VIA_FRESH = "fresh"
        const val VIA_PRECONNECT = "preconnect"
        const val STAGE_CONNECT = "connect"
        const val STAGE_WRITE = "write"
        const val STAGE_DRAIN = "drain"
        const val STAGE_VERIFY = "verify"
        const val STAGE_CLOSE = "close"

        // Estágio anterior à conexão.
        const val STAGE_PREPARE = "prepare"
    }
}
