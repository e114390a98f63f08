package app.velox.printagent.proto

import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

/**
 * Controla o acesso ao canal RFCOMM: por padrão, uma conexão por vez (semáforo justo).
 */
class RfcommGate(permits: Int = 1) {

    private val semaphore = Semaphore(permits, true)

    /** Espera no máximo [waitMs]; `false` se o canal não ficou livre no prazo. */
    fun tryAcquire(waitMs: Long): Boolean =
        semaphore.tryAcquire(waitMs.coerceAtLeast(0L), TimeUnit.MILLISECONDS)

    fun release() = semaphore.release()

    companion object {
        /** Portão único compartilhado por todo o processo. */
        val shared: RfcommGate = RfcommGate()
    }
}
