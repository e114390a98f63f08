/*
 * A self-rescheduling timer. start() arms one delayed tick through schedule; each tick calls check
 * unless busy reports true, then arms the next tick. stop() cancels the armed tick, and a tick
 * that fires after stop does nothing.
 */
package app.velox.printagent.proto

import app.velox.printagent.proto.cloud.Cancellable

/**
 * Auto-recheck do indicador de equipamento: enquanto ativo, reconfere a
 * impressora a cada [intervalMs], agendando cada tick via [schedule].
 *
 * Cada tick só chama [check] se [busy] for falso, e uma falha do [check] não
 * derruba o loop.
 */
class PrinterRecheckLoop(
    private val schedule: (intervalMs: Long, onTick: () -> Unit) -> Cancellable,
    private val busy: () -> Boolean,
    private val check: () -> Unit,
    private val intervalMs: Long = INTERVAL_MS,
) {
    /**
     * Only the most recently armed tick; guarded by this object's monitor.
     */
    private var pending: Cancellable? = null
    @Volatile private var running = false

    @Synchronized
    fun start() {
        // A repeated start is ignored, so two tick chains never run at once.
        if (running) return
        running = true
        pending = schedule(intervalMs) { tick() }
    }

    @Synchronized
    fun stop() {
        running = false
        pending?.cancel()
        pending = null
    }

    /**
     * busy and check run outside the lock, so stop() isn't blocked during a long check.
     */
    private fun tick() {
        val armed = synchronized(this) {
            if (!running) return
            pending
        }
        // The next tick is armed only after check returns; e.g. a 30 s interval plus a 5 s check
        // gives 35 s between checks.
        if (!busy()) {
            // Uma sonda ou check anômalo não pode derrubar o loop.
            runCatching { check() }
        }
        synchronized(this) {
            if (running && pending === armed) {
                // No-op se o loop foi parado (ou parado e reiniciado) enquanto o check rodava.
                pending = schedule(intervalMs) { tick() }
            }
        }
    }

    companion object {
        const val INTERVAL_MS = 30_000L
    }
}
