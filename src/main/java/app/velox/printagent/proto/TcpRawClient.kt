/*
 * Sends a byte payload to a printer over a raw TCP connection and sorts the outcome by how far
 * delivery got. `send` resolves the host through the injected dialer and connects to the first
 * address that accepts. It then writes on a separate daemon thread so the caller can bound the
 * whole write with a timeout. An `AtomicLong` shared by both threads counts the bytes handed to
 * the stream, so a failed or timed-out write reports real progress. `probe` reuses the same
 * connect path without writing, and `classify` maps connect errors to a `FailureKind` from the
 * exception type or its message text.
 */
package app.velox.printagent.proto

import java.io.IOException
import java.net.InetSocketAddress
import java.net.NoRouteToHostException
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicLong

/**
 * Cliente TCP do protocolo RAW.
 *
 * Falhas de conexão e de escrita viram um [SendResult] com [FailureKind],
 * mensagem legível e (na escrita) progresso real em bytes:
 *
 *  - [SendResult.NotSent]    → NADA foi entregue.
 *  - [SendResult.Uncertain]  → a escrita começou, mas não se sabe se terminou.
 *  - [SendResult.Delivered]  → todos os bytes passaram pela conexão e o socket fechou
 *                              sem erro.
 */
class TcpRawClient(private val dialer: Dialer = SystemDialer) {

    fun send(
        target: Target,
        payload: ByteArray,
        options: Options = Options(),
    ): SendResult {
        // An empty payload returns before any resolve or connect, so nothing touches the network.
        if (payload.isEmpty()) {
            return SendResult.NotSent(
                FailureKind.INVALID_PAYLOAD,
                "Nada a enviar: o conteúdo está vazio.",
            )
        }

        // Taken before connecting, so `totalMs` includes name resolution and connection time as
        // well as the write.
        val startedAt = System.nanoTime()
        val connected = try {
            connect(target, options)
        } catch (failure: ConnectFailure) {
            // Any `ConnectFailure` means no byte was written, so it maps to `NotSent`; the kind's
            // label stands in when the failure has no message.
            return SendResult.NotSent(failure.kind, failure.message ?: failure.kind.label)
        }
        val socket = connected.socket
        // Written by the writer thread and read by this thread after a timeout or failure; being
        // atomic, the read sees every chunk counted so far.
        val handedOver = AtomicLong(0)
        // One executor per call, with a daemon thread so a writer stuck in a blocking write cannot
        // keep the JVM alive.
        val worker = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "tcp-raw-write").apply { isDaemon = true }
        }

        try {
            val writerFuture = worker.submit(Runnable {
                val out = socket.getOutputStream()
                var offset = 0
                while (offset < payload.size) {
                    // With 10000 bytes and the default 4096 chunk size, the writes are 4096, 4096
                    // and 1808 bytes.
                    val chunk = minOf(options.chunkSize, payload.size - offset)
                    out.write(payload, offset, chunk)
                    offset += chunk
                    // Counted after `write` returns, so this tracks bytes accepted by the local
                    // stream, not bytes the printer has processed.
                    handedOver.addAndGet(chunk.toLong())
                }
                out.flush()
                // Half-close: sinaliza "acabou" sem derrubar a leitura.
                socket.shutdownOutput()
            })

            try {
                // The timeout covers the whole task, including `flush` and `shutdownOutput`, not
                // each chunk.
                writerFuture.get(options.writeTimeoutMs, TimeUnit.MILLISECONDS)
            } catch (timeout: TimeoutException) {
                // Closing the socket makes a write blocked on it fail, which frees the worker
                // thread; the result is `Uncertain` because some bytes may already be in flight.
                runCatching { socket.close() }
                return SendResult.Uncertain(
                    kind = FailureKind.WRITE_TIMEOUT,
                    bytesHandedOver = handedOver.get(),
                    totalBytes = payload.size,
                    message = "${FailureKind.WRITE_TIMEOUT.label} " +
                        "(${options.writeTimeoutMs} ms): a impressora parou de aceitar dados.",
                )
            } catch (execution: ExecutionException) {
                runCatching { socket.close() }
                // The executor wraps whatever the writer threw, so the cause is unwrapped to give
                // a useful message.
                val cause = execution.cause ?: execution
                return SendResult.Uncertain(
                    kind = FailureKind.CONNECTION_LOST,
                    bytesHandedOver = handedOver.get(),
                    totalBytes = payload.size,
                    message = "${FailureKind.CONNECTION_LOST.label}: ${cause.message ?: cause.javaClass.simpleName}",
                )
            } catch (interrupted: InterruptedException) {
                // Restores the interrupt flag that `get` cleared, so code further up still sees
                // the interruption.
                Thread.currentThread().interrupt()
                runCatching { socket.close() }
                return SendResult.Uncertain(
                    kind = FailureKind.CONNECTION_LOST,
                    bytesHandedOver = handedOver.get(),
                    totalBytes = payload.size,
                    message = "Envio interrompido.",
                )
            }

            // Every write has already returned at this point, so a close failure still reports the
            // full size as handed over, yet stays `Uncertain`.
            try {
                socket.close()
            } catch (e: IOException) {
                return SendResult.Uncertain(
                    kind = FailureKind.CONNECTION_LOST,
                    bytesHandedOver = payload.size.toLong(),
                    totalBytes = payload.size,
                    message = "Todos os bytes foram escritos, mas o fechamento falhou: " +
                        (e.message ?: e.javaClass.simpleName),
                )
            }

            // For example, a nanoTime difference of 2_500_000_000 gives 2500 ms.
            val totalMs = (System.nanoTime() - startedAt) / 1_000_000
            return SendResult.Delivered(
                bytes = payload.size,
                address = connected.address,
                connectMs = connected.connectMs,
                totalMs = totalMs,
            )
        } finally {
            // Runs on every return path, including the early returns above. It interrupts a worker
            // that is still running and closes the socket if no branch has done so yet.
            worker.shutdownNow()
            runCatching { socket.close() }
        }
    }

    /**
     * Verifica a porta sem enviar conteúdo de impressão: resolve o host, abre a
     * conexão dentro do timeout e encerra.
     */
    fun probe(target: Target, options: Options = Options()): ProbeResult {
        // Follows the same resolve-and-connect path as `send`, so a probe fails with the same
        // kinds and messages that a send would.
        val connected = try {
            connect(target, options)
        } catch (failure: ConnectFailure) {
            return ProbeResult.Unreachable(failure.kind, failure.message ?: failure.kind.label)
        }
        // A close error is ignored because reachability has already been shown by the successful
        // connect.
        runCatching { connected.socket.close() }
        return ProbeResult.Reachable(connected.address, connected.connectMs)
    }

    /**
     * `chunkSize` sets how many bytes go to each `write` call and to each step of the progress
     * counter.
     */
    data class Options(
        /** Tempo máximo para abrir a conexão. */
        val connectTimeoutMs: Int = 5_000,
        /** Teto de ESCRITA do payload: generoso para impressora lenta. */
        val writeTimeoutMs: Long = 15_000,
        val chunkSize: Int = 4_096,
    )

    sealed class SendResult {
        /**
         * `send` in this class never sets `gateWaitMs` or `tries`, so they keep their defaults of
         * null and empty.
         */
        abstract val gateWaitMs: Long?
        abstract val tries: List<TryTrace>

        /** Põe [earlier] antes das tentativas registradas neste resultado. */
        fun withEarlierTries(earlier: List<TryTrace>): SendResult = if (earlier.isEmpty()) {
            this
        } else {
            when (this) {
                is Delivered -> copy(tries = earlier + tries)
                is NotSent -> copy(tries = earlier + tries)
                is Uncertain -> copy(tries = earlier + tries)
            }
        }

        /**
         * `send` fills only `bytes`, `address`, `connectMs` and `totalMs`; the other fields keep
         * their defaults.
         */
        data class Delivered(
            val bytes: Int,
            /** Endereço realmente conectado (já resolvido). */
            val address: String,
            val connectMs: Long,
            val totalMs: Long,
            val writeMs: Long? = null,
            val drainMs: Long? = null,
            val preconnected: Boolean = false,
            val attempts: Int = 1,
            override val tries: List<TryTrace> = emptyList(),
            override val gateWaitMs: Long? = null,
            val linkAgeMs: Long? = null,
        ) : SendResult()

        /** Falhou ANTES de qualquer byte. */
        data class NotSent(
            val kind: FailureKind,
            val message: String,
            val retryable: Boolean = true,
            override val tries: List<TryTrace> = emptyList(),
            override val gateWaitMs: Long? = null,
        ) : SendResult()

        /** Começou a escrever e não garante conclusão. */
        data class Uncertain(
            val kind: FailureKind,
            val bytesHandedOver: Long,
            val totalBytes: Int,
            val message: String,
            override val tries: List<TryTrace> = emptyList(),
            override val gateWaitMs: Long? = null,
        ) : SendResult()
    }

    /**
     * `probe` is the only producer, and it never writes any payload.
     */
    sealed class ProbeResult {
        data class Reachable(val address: String, val connectMs: Long) : ProbeResult()
        data class Unreachable(val kind: FailureKind, val message: String) : ProbeResult()
    }

    /**
     * Holds an already connected socket; the caller owns it and must close it.
     */
    private class Connected(
        val socket: Socket,
        val address: String,
        val connectMs: Long,
    )

    private fun connect(target: Target, options: Options): Connected {
        /**
         * Both an unknown host and any other I/O error during lookup are reported as DNS failures.
         */
        val addresses = try {
            dialer.resolve(target.host)
        } catch (_: UnknownHostException) {
            throw ConnectFailure(FailureKind.DNS, "${FailureKind.DNS.label}: ${target.host}")
        } catch (e: IOException) {
            throw ConnectFailure(FailureKind.DNS, "${FailureKind.DNS.label}: ${target.host} (${e.message})")
        }
        /**
         * An empty address list is treated as a DNS failure rather than a connect failure.
         */
        if (addresses.isEmpty()) {
            throw ConnectFailure(FailureKind.DNS, "${FailureKind.DNS.label}: ${target.host}")
        }

        var lastFailure: ConnectFailure? = null
        /**
         * Addresses are tried in the order the dialer returns them. The first successful connect
         * wins, and only the last failure is kept for the error.
         */
        for (address in addresses) {
            // A fresh socket is made per address because a socket that failed to connect is closed
            // below.
            val socket = dialer.newSocket()
            val startedAt = System.nanoTime()
            try {
                // NoDelay: desliga o Nagle para não atrasar os pacotes.
                socket.tcpNoDelay = true
                socket.connect(
                    InetSocketAddress(address, target.port),
                    options.connectTimeoutMs,
                )
                // Measures only the successful attempt; time spent on earlier failed addresses and
                // on lookup is left out.
                val connectMs = (System.nanoTime() - startedAt) / 1_000_000
                return Connected(
                    socket = socket,
                    address = address.hostAddress ?: target.host,
                    connectMs = connectMs,
                )
            } catch (e: IOException) {
                // Closing here keeps a failed attempt from leaking a socket before the next
                // address is tried.
                runCatching { socket.close() }
                lastFailure = classify(e, target)
            }
        }
        throw lastFailure
            ?: ConnectFailure(FailureKind.CONNECT_FAILED, "${FailureKind.CONNECT_FAILED.label}: $target")
    }

    private fun classify(error: IOException, target: Target): ConnectFailure {
        // Lowercased so the text checks below match regardless of case; for example, "Connection
        // refused" gives `CONNECTION_REFUSED`.
        val message = (error.message ?: error.javaClass.simpleName).lowercase()
        // Checks run top to bottom, so a timeout match wins over any refused or no-route text in
        // the same message.
        val kind = when {
            error is SocketTimeoutException -> FailureKind.CONNECT_TIMEOUT
            message.contains("timed out") || message.contains("etimedout") -> FailureKind.CONNECT_TIMEOUT
            message.contains("econnrefused") || message.contains("connection refused") ->
                FailureKind.CONNECTION_REFUSED
            error is NoRouteToHostException ||
                message.contains("ehostunreach") ||
                message.contains("no route to host") ||
                message.contains("enetunreach") ||
                message.contains("network is unreachable") -> FailureKind.NO_ROUTE
            else -> FailureKind.CONNECT_FAILED
        }
        return ConnectFailure(kind, "${kind.label} ($target): ${error.message ?: error.javaClass.simpleName}")
    }

}
