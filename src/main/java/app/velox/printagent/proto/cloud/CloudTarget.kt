package app.velox.printagent.proto.cloud

import java.net.URI

/**
 * Alvo de nuvem: onde ficam o servidor e o Supabase usados pelo app.
 * Hosts de produção são comparados de forma EXATA, nunca por `endsWith`.
 */
sealed class CloudTarget {
    abstract val key: String
    abstract val label: String
    abstract val serverUrl: String
    abstract val supabaseUrl: String

    object Production : CloudTarget() {
        override val key = "production"
        override val label = ""
        override val serverUrl = "https://printcloud.example"
        override val supabaseUrl = ""
    }

    object Staging : CloudTarget() {
        override val key = "staging"
        override val label = "Staging"
        override val serverUrl = "https://staging.printcloud.example"
        override val supabaseUrl = ""
    }

    /**
     * Ambiente local do próprio desenvolvedor: servidor simulado + stack Supabase local.
     */
    data class Local(
        override val serverUrl: String,
        override val supabaseUrl: String,
    ) : CloudTarget() {
        override val key: String
            get() = "local:$serverUrl"
        override val label: String
            get() = "Local (simulado)"
    }

    sealed class Parsed {
        data class Ok(val target: CloudTarget) : Parsed()
        data class Invalid(val message: String) : Parsed()
    }

    companion object {
        /** Hosts de produção: JAMAIS aceitos num alvo Local. */
        val PRODUCTION_HOSTS = setOf(
            "printcloud.example", "www.printcloud.example", "admin.printcloud.example", "",
            "kitchenapp.example", "www.kitchenapp.example",
            "tagsuite.example", "www.tagsuite.example",
        )

        /** Só a build de produção tem alvo fixo; as demais devolvem null. */
        fun forBuild(buildTarget: String): CloudTarget? = when (buildTarget) {
            "production" -> Production
            else -> null
        }

        fun isProductionHost(host: String): Boolean =
            host.lowercase().trimEnd(*charArrayOf()) in PRODUCTION_HOSTS

        /**
         * Hosts que nunca saem da máquina/LAN: localhost, IPv6 de loopback, o pseudônimo do
         * AVD (`10.0.2.2`), IPs privados/loopback (127/8, 10/8, 172.16/12, 192.168/16) e `.local`.
         * IP público NÃO passa.
         */
        fun isLocalHost(host: String): Boolean {
            val h = host.lowercase().trimEnd(*charArrayOf()).removePrefix("[").removeSuffix("]")
            if (h == "localhost" || h == "::1" || h == "10.0.2.2" || h.endsWith(".local")) return true
            val parts = h.split(*charArrayOf())
            if (parts.size != 4 || parts.any { it.toIntOrNull()?.let { n -> n in 0..255 } != true }) {
                return false
            }
            val a = parts[0].toInt()
            val b = parts[1].toInt()
            return a == 127 ||
                a == 10 ||
                (a == 172 && b in 16..31) ||
                (a == 192 && b == 168)
        }

        /**
         * Monta um alvo `Local` VALIDADO: ambas as URLs têm de ser `http(s)` com host de
         * loopback/LAN/`.local`, nenhuma na allowlist de produção, sem path/query/fragment.
         */
        fun parseLocal(serverUrlRaw: String?, supabaseUrlRaw: String?): Parsed {
            val server = normalize(serverUrlRaw)
                ?: return Parsed.Invalid("URL do servidor local inválida.")
            val supabase = normalize(supabaseUrlRaw)
                ?: return Parsed.Invalid("URL do Supabase local inválida.")
            for ((label, raw) in listOf("servidor" to server, "Supabase" to supabase)) {
                val host = URI(raw).host
                    ?: return Parsed.Invalid("URL do $label" + "")
                if (isProductionHost(host)) {
                    return Parsed.Invalid("Produção não é permitida nesta build ($host).")
                }
                if (!isLocalHost(host)) {
                    return Parsed.Invalid(
                        "O alvo Local só aceita localhost, 10.0.2.2, IP privado ou .local " +
                            "(recebido: $host).",
                    )
                }
            }
            return Parsed.Ok(Local(serverUrl = server, supabaseUrl = supabase))
        }

        /** Aceita só `http(s)` com host e sem path/query/fragment; devolve o texto aparado
         * ou null. */
        private fun normalize(raw: String?): String? {
            val trimmed = raw?.trim()?.trimEnd(*charArrayOf()) ?: return null
            if (trimmed.isEmpty()) return null
            val uri = try {
                URI(trimmed)
            } catch (_: Exception) {
                return null
            }
            val scheme = uri.scheme
            if (scheme != "http" && scheme != "https") return null
            val host = uri.host
            if (host.isNullOrEmpty()) return null
            if (!uri.rawPath.isNullOrEmpty() || uri.rawQuery != null || uri.rawFragment != null) {
                return null
            }
            return trimmed
        }
    }
}
