package app.velox.printagent.proto.cloud

/** Schedules delayed work for a session. */
fun interface SessionScheduler { fun schedule(delayMs: Long, task: () -> Unit): Cancellable }
