/*
 * Scans a subnet of at most 254 hosts for one port and identifies each responder. The work runs in
 * parallel on a temporary thread pool and is bounded by one overall deadline. Preferred addresses
 * are queued first, and results are collected in submission order. An atomic flag makes a
 * concurrent scan return Busy instead of overlapping.
 */
package app.velox.printagent.proto.discovery

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.min

/**
 * Descoberta de servidores de impressão na sub-rede atual do celular: sonda a
 * porta configurada em cada host e identifica quem responde.
 *
 * - Recusa sub-redes maiores que /24.
 * - Os endereços preferidos são sondados antes do resto da sub-rede.
 * - Nada bloqueia a thread principal: as sondagens rodam em executor próprio.
 */
class PrintServerDiscovery(
    private val prober: PortProber,
    private val identity: IdentityProbe,
    private val options: DiscoveryOptions = DiscoveryOptions()
) {
    /**
     * Set by the compare-and-set in scan and cleared in its outer finally, so even early returns
     * release it.
     */
    private val running = AtomicBoolean(false)

    /**
     * Varre [subnet] (sem os [exclude]), começando pelos [preferred] que caem
     * nela. Só uma varredura por vez; as demais recebem [ScanResult.Busy].
     */
    fun scan(
        subnet: Ipv4Subnet,
        exclude: Set<String>,
        preferred: List<String> = emptyList()
    ): ScanResult {
        // This is checked before the running flag is taken, so a refused scan never blocks or
        // resets another scan.
        if (subnet.prefixLength < HotspotDetector.MIN_PREFIX) {
            return ScanResult.Refused("rede ${subnet.label} grande demais para uma busca restrita")
        }
        if (!running.compareAndSet(false, true)) return ScanResult.Busy

        val startedNanos = System.nanoTime()
        try {
            // IPs preferidos primeiro, depois o resto da sub-rede, sem repetir.
            val hosts = (preferred.filter { subnet.contains(it) && it !in exclude } + subnet.hosts(exclude))
                .distinct()
            // Happens for /31 and /32, or when exclude removes every host. The result then reports
            // zero counts and zero elapsed time.
            if (hosts.isEmpty()) {
                return ScanResult.Done(subnet, emptyList(), 0, 0, 0L, false)
            }

            // Never more threads than hosts. Daemon threads keep leftover probes from holding the
            // JVM open.
            val executor = Executors.newFixedThreadPool(
                min(options.maxConcurrent, hosts.size)
            ) { runnable -> Thread(runnable, "discovery").apply { isDaemon = true } }

            val found = mutableListOf<Candidate>()
            var swept = 0
            var truncated = false
            try {
                val futures = hosts.map { host ->
                    executor.submit(
                        Callable {
                            if (prober.isOpen(host, options.port)) {
                                // Identification runs in the same task, only after the port
                                // answers, so it also counts against the deadline.
                                Candidate(host, options.port, identity.identify(host))
                            } else {
                                null
                            }
                        }
                    )
                }
                // The deadline counts from the start of scan. For example, overallTimeoutMs 5000
                // ends at startedNanos plus 5,000,000,000 ns.
                val deadline = startedNanos + options.overallTimeoutMs * 1_000_000
                for (future in futures) {
                    val remaining = deadline - System.nanoTime()
                    // After the deadline, an already finished task is still collected without
                    // waiting. A timeout or an unfinished task falls through and marks the result
                    // truncated.
                    if (remaining > 0 || future.isDone) {
                        try {
                            val candidate = if (remaining > 0) {
                                future.get(remaining, TimeUnit.NANOSECONDS)
                            } else {
                                future.get()
                            }
                            if (candidate != null) {
                                found.add(candidate)
                            }
                            swept++
                            continue
                        } catch (e: TimeoutException) {
                        } catch (e: ExecutionException) {
                            // A probe or identify call that threw still counts as swept but adds
                            // no candidate.
                            swept++
                            continue
                        }
                    }
                    // Prazo total esgotado antes da resposta deste host.
                    truncated = true
                }
            } finally {
                // Cancels queued probes and interrupts running ones once results are no longer
                // awaited.
                executor.shutdownNow()
            }

            val order = hosts.withIndex().associate { (index, host) -> host to index }
            // Identified candidates come first, since false sorts before true. Within each group
            // they follow probe order, so preferred hosts lead.
            val sorted = found
                .sortedWith(compareBy<Candidate>({ !it.identity.identified }, { order[it.host] ?: Int.MAX_VALUE }))

            return ScanResult.Done(
                subnet,
                sorted,
                swept,
                hosts.size,
                (System.nanoTime() - startedNanos) / 1_000_000,
                truncated
            )
        } finally {
            running.set(false)
        }
    }
}
