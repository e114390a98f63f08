/*
 * Adapts a ScheduledExecutorService to SessionScheduler with one-shot cancellable tasks.
 */
package app.velox.printagent.proto.cloud

import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/** [SessionScheduler] поверх [ScheduledExecutorService]. */
class ExecutorSessionScheduler(private val executor: ScheduledExecutorService) : SessionScheduler {
    override fun schedule(delayMs: Long, task: () -> Unit): Cancellable {
        // Negative delays become 0, so a delay of -50 runs the task immediately.
        val future = executor.schedule({ task() }, delayMs.coerceAtLeast(0), TimeUnit.MILLISECONDS)
        // cancel(false) drops a pending run but never interrupts a task that is already running.
        return Cancellable { future.cancel(false) }
    }
}
