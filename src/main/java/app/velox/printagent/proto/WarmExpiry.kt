/*
 * Runs delayed tasks on one shared background thread.
 */
package app.velox.printagent.proto

import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Timer de expiração da conexão pré-aberta (warm).
 *
 * Usa um executor de uma única thread DAEMON, que não impede a JVM de encerrar;
 * as tarefas agendadas rodam em fila nessa thread.
 */
object WarmExpiry {
    private val pool: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
        Thread(runnable, "rfcomm-warm-expiry").apply { isDaemon = true }
    }

    fun schedule(delayMs: Long, task: () -> Unit) {
        // Negative delays are clamped to zero and run at once. Tasks share the one thread, so a
        // slow task delays every task after it.
        pool.schedule(Runnable { task() }, delayMs.coerceAtLeast(0), TimeUnit.MILLISECONDS)
    }
}
