/*
 * Turns a typed printer host and port into a Target, returning a Parsed result instead of
 * throwing. The host is checked first, then the port, and the first failing check's Invalid
 * message is returned, so callers show one error at a time. An Ok result always holds a trimmed
 * host and a port within 1..65535.
 */
package app.velox.printagent.proto

/**
 * Parsed (host, port) pair for raw 9100 sends.
 *
 * The host is taken as typed (trimmed); the port comes from the separate
 * port field.
 *
 * Rejected forms:
 *   - Anything containing `://`, `/`, `\`, or whitespace —
 *     that's a URL or path, not a bare host.
 *   - Empty / oversized hostnames (> 253 chars).
 *   - Ports that are not all digits or lie outside 1..65535.
 *
 * Default port is [DEFAULT_PORT] (9100) when the port field is empty.
 */
data class Target(
    val host: String,
    val port: Int,
) {
    override fun toString(): String = "$host:$port"

    sealed class Parsed {
        data class Ok(val target: Target) : Parsed()
        data class Invalid(val message: String) : Parsed()
    }

    companion object {
        const val DEFAULT_PORT: Int = 9100

        /** Reject obviously-wrong forms. */
        fun parse(hostRaw: String?, portRaw: String?): Parsed {
            // Null and blank input both end up empty and fail the next check.
            val raw = hostRaw?.trim().orEmpty()
            if (raw.isEmpty()) return Parsed.Invalid("Informe o IP ou hostname da impressora.")
            if (raw.length > 253) return Parsed.Invalid("Informe só o IP ou hostname (sem http://, caminho ou espaços).")
            if (raw.any { it.isWhitespace() || it == '/' || it == '\\' }) {
                return Parsed.Invalid("Informe só o IP ou hostname (sem http://, caminho ou espaços).")
            }
            if (raw.contains("://")) {
                return Parsed.Invalid("Informe só o IP ou hostname (sem http://, caminho ou espaços).")
            }

            val portStr = portRaw?.trim().orEmpty()
            val port = if (portStr.isEmpty()) {
                DEFAULT_PORT
            } else {
                // The five-digit cap keeps toInt from overflowing: "99999" passes here and then
                // fails the range check, as does "0".
                if (!portStr.all { it in '0'..'9' } || portStr.length > 5) {
                    return Parsed.Invalid("A porta deve ser um número entre 1 e 65535.")
                }
                val p = portStr.toInt()
                if (p !in 1..65535) {
                    return Parsed.Invalid("A porta deve ser um número entre 1 e 65535.")
                }
                p
            }
            return Parsed.Ok(Target(raw, port))
        }
    }
}
