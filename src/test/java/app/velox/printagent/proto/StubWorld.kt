/*
 * Starts the stub cloud and printer on free loopback ports, with a temporary directory for printed
 * output, and builds CloudAgentController instances aimed at them with in-memory stores. link
 * enrolls a controller and confirms a printer binding, printed polls for finished print
 * connections, and close stops both stubs. The stubs start when the object is built, so callers
 * must close it after use.
 */
package app.velox.printagent.proto

import app.velox.printagent.proto.cloud.ActionOutcome
import app.velox.printagent.proto.cloud.CloudAgentController
import app.velox.printagent.proto.cloud.CloudTarget
import app.velox.printagent.proto.cloud.InMemoryCloudSettings
import app.velox.printagent.proto.cloud.InMemoryJobJournal
import app.velox.printagent.proto.cloud.InMemorySecretStore
import app.velox.printagent.proto.cloud.JobJournal
import app.velox.printagent.proto.cloud.PrinterBinding
import app.velox.printagent.proto.cloud.SecretStore
import app.velox.printagent.proto.cloud.TcpRawSender
import app.velox.printagent.proto.cloud.UrlConnectionTransport
import java.io.Closeable
import java.nio.file.Files
import org.junit.Assert.assertTrue
import stubs.CloudStub
import stubs.PrinterStub
import stubs.StubSettings

/** The stub cloud and printer on free loopback ports, and the app's controller pointed at them. */
class StubWorld : Closeable {
    /**
     * Port 0 lets the cloud and raw printer stubs pick free ports, and each world gets a fresh
     * directory for printed output.
     */
    val settings = StubSettings(cloudPort = 0, printerRawPort = 0, printerHttpPort = -1,
        printedDir = Files.createTempDirectory("printed").toFile())
    val cloud = CloudStub(settings).start()
    val printer = PrinterStub(settings).start()
    /**
     * The local target uses the one stub cloud URL for both of its addresses.
     */
    val target = CloudTarget.Local(cloud.url, cloud.url)
    /**
     * The first configured stub account supplies the email and password.
     */
    val email = settings.accounts.keys.first()
    val password = settings.accounts.getValue(email)
    /**
     * The default binding is the stub's raw port with ZPL.
     */
    val binding = PrinterBinding(Target("127.0.0.1", printer.rawPort), PrintProtocol.ZPL)

    /**
     * Each call builds a separate controller with its own in-memory stores unless some are passed
     * in. sleeper does nothing, printing acks wait 500 ms, and deviceKey and deviceName return the
     * fixed strings given.
     */
    fun controller(
        secrets: SecretStore = InMemorySecretStore(),
        journal: JobJournal = InMemoryJobJournal(),
        settings: InMemoryCloudSettings = InMemoryCloudSettings(),
        deviceKey: String = "",
        deviceName: String = "",
    ) = CloudAgentController(target, UrlConnectionTransport(), secrets, settings, journal, TcpRawSender(), "test",
        sleeper = {}, printingAckWaitMs = 500, deviceKey = { deviceKey }, deviceName = { deviceName })

    /** Enrolls [c] under [point] and confirms [b] as its printer. */
    fun link(c: CloudAgentController, point: String = "Cozinha", b: PrinterBinding = binding): CloudAgentController {
        // Both steps must return Ok, or the test fails here.
        assertTrue(c.enroll(email, password, this.settings.anonKey, point) is ActionOutcome.Ok)
        assertTrue(c.confirmProtocol(b) is ActionOutcome.Ok)
        return c
    }

    fun agentId(c: CloudAgentController) = c.identity()!!.agentId

    /** Waits for the printer stand-in to hold [n] finished connections. */
    fun printed(n: Int): List<ByteArray> {
        // Polls every 20 ms for up to 5 s. On timeout it returns whatever arrived, so callers must
        // check the count.
        val until = System.currentTimeMillis() + 5_000
        while (printer.printed.size < n && System.currentTimeMillis() < until) Thread.sleep(20)
        return printer.printed.map { it.readBytes() }
    }

    /**
     * Stops the cloud first, then the printer.
     */
    override fun close() {
        cloud.close()
        printer.close()
    }
}
