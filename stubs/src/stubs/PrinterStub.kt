/*
 * Stand-in for a network label printer (a device, not rebuilt): a raw TCP listener (port 9100)
 * that stores each connection's bytes in its own file, and a web page whose title is the one that
 * the app's discovery recognises. It answers no status query.
 */
package stubs

import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicInteger
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import mockwebserver3.SocketEffect

class PrinterStub(private val settings: StubSettings) : Closeable {
    private val raw = ServerSocket()
    private val web = MockWebServer()
    private val count = AtomicInteger()

    /** The files of the connections that have ended, in arrival order. */
    val printed: List<File>
        get() = settings.printedDir.listFiles { f -> f.name.endsWith(".bin") }.orEmpty()
            .sortedBy { it.name.removePrefix("label-").substringBefore('.').toInt() }

    val rawPort: Int get() = raw.localPort

    fun start(): PrinterStub {
        settings.printedDir.mkdirs()
        raw.reuseAddress = true
        raw.bind(InetSocketAddress(settings.printerHost, settings.printerRawPort))
        Thread({ acceptLoop() }, "printer-stub-raw").apply { isDaemon = true }.start()
        if (settings.printerHttpPort >= 0) {
            web.dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest) = MockResponse.Builder()
                    .addHeader("Content-Type", "text/html")
                    .body("<html><head><title>Network printer server</title></head>" +
                        "<body>Printer on ${settings.printerHost}:$rawPort</body></html>")
                    // Like the device's HTTP/1.0 server: one answer, then the connection closes.
                    .onResponseEnd(SocketEffect.ShutdownConnection)
                    .build()
            }
            web.start(InetAddress.getByName(settings.printerHost), settings.printerHttpPort)
        }
        return this
    }

    private fun acceptLoop() {
        while (!raw.isClosed) {
            val socket = runCatching { raw.accept() }.getOrNull() ?: return
            val n = count.incrementAndGet()
            Thread({
                // Written under .part and renamed when the sender closes, so a reader never sees
                // half a label.
                val part = File(settings.printedDir, "label-$n.part")
                socket.use { s -> part.outputStream().use { s.getInputStream().copyTo(it) } }
                part.renameTo(File(settings.printedDir, "label-$n.bin"))
            }, "printer-stub-conn").apply { isDaemon = true }.start()
        }
    }

    override fun close() {
        runCatching { raw.close() }
        runCatching { web.close() }
    }
}
