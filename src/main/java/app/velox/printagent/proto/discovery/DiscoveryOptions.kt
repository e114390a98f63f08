package app.velox.printagent.proto.discovery

import app.velox.printagent.proto.Target

/**
 * Parâmetros do scan:
 *
 * - [port]: a única porta sondada. Padrão da impressão RAW.
 * - [maxConcurrent]: teto de sockets em voo ao mesmo tempo.
 * - [connectTimeoutMs]: timeout de conexão por host.
 * - [overallTimeoutMs]: teto da operação inteira.
 */
data class DiscoveryOptions(
    val port: Int = Target.DEFAULT_PORT,
    val maxConcurrent: Int = 32,
    val connectTimeoutMs: Int = 800,
    val overallTimeoutMs: Long = 20_000,
)
