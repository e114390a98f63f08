/*
 * Reads and writes the printer destination in one SharedPreferences file, for two transports: a
 * TCP host and port, and a Bluetooth address and name, each with its own protocol key. The "mode"
 * key decides which of the two binding() returns. Every property reads the preferences again on
 * each access, so a write shows up on the next read. storeConfirmed records a discovered printer's
 * identity under "auto_" keys tied to one host and port, and saved() hands back the fingerprint
 * only while the host and port still match.
 */
package app.velox.printagent.proto

import android.content.Context
import android.content.SharedPreferences
import app.velox.printagent.proto.cloud.PrinterBinding
import app.velox.printagent.proto.discovery.Candidate
import app.velox.printagent.proto.discovery.SavedDestination

/** Printer destination settings, kept in the "settings" preferences. */
class DestinationStore(private val prefs: SharedPreferences) {
    constructor(context: Context) : this(
        context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE),
    )

    val host: String get() = prefs.getString("host", "") ?: ""
    /**
     * An unset port reads as [Target.DEFAULT_PORT]; the string is only checked when Target.parse runs in target()
     * or saved().
     */
    val port: String get() = prefs.getString("port", Target.DEFAULT_PORT.toString()) ?: ""
    /**
     * Only the exact stored value "TSPL" selects TSPL; a missing or any other value falls back to
     * ZPL.
     */
    val protocol: PrintProtocol
        get() = if (prefs.getString("protocol", "ZPL") == "TSPL") PrintProtocol.TSPL else PrintProtocol.ZPL
    val forceWifi: Boolean get() = prefs.getString("route", "system") == "wifi"
    val confirmedDescription: String? get() = prefs.getString("auto_description", null)

    /**
     * Any parse result other than Ok, such as a host or port the parser rejects, gives null rather
     * than throwing.
     */
    fun target(): Target? = (Target.parse(host, port) as? Target.Parsed.Ok)?.target

    /** Which transport this device is set up for. */
    val mode: ConnectionKind
        get() = if (prefs.getString("mode", "tcp") == "bluetooth") ConnectionKind.BLUETOOTH else ConnectionKind.WIFI

    val isBluetooth: Boolean get() = mode == ConnectionKind.BLUETOOTH

    /**
     * The default is the reverse of the TCP protocol: only an exact "ZPL" selects ZPL, and
     * anything else, including unset, is TSPL.
     */
    val bluetoothProtocol: PrintProtocol
        get() = if (prefs.getString("bt_protocol", "TSPL") == "ZPL") PrintProtocol.ZPL else PrintProtocol.TSPL

    fun bluetoothEndpoint(): PrinterEndpoint.Bluetooth? =
        PrinterEndpoint.Bluetooth.of(
            prefs.getString("bt_address", null),
            prefs.getString("bt_name", null),
        )

    /**
     * The printer this device would print to right now, or null when the
     * selected transport has no usable destination.
     */
    fun binding(): PrinterBinding? =
        if (isBluetooth) {
            // With Bluetooth mode on, a missing endpoint gives null even when a valid TCP host is
            // stored; the other transport is never used as a fallback.
            bluetoothEndpoint()?.let { PrinterBinding(it, bluetoothProtocol) }
        } else {
            target()?.let { PrinterBinding(it, protocol) }
        }

    /** The fingerprint is only returned when it was learned for this same host
     *  and port. */
    fun saved(hostRaw: String = host, portRaw: String = port): SavedDestination? {
        // The raw strings are parsed the same way as target(), so a destination that does not
        // parse has no saved record at all.
        val t = (Target.parse(hostRaw, portRaw) as? Target.Parsed.Ok)?.target ?: return null
        // Both the stored host and port must equal the parsed values, so a manual edit to another
        // port keeps the host but drops the fingerprint.
        val known = prefs.getString("auto_host", null) == t.host && prefs.getInt("auto_port", -1) == t.port
        return SavedDestination(t.host, t.port, if (known) prefs.getString("auto_fingerprint", null) else null)
    }

    /**
     * Values are trimmed and stored without checks; a bad host or port only shows up later as a
     * null target().
     */
    fun saveManual(host: String, port: String, protocol: PrintProtocol, forceWifi: Boolean) {
        prefs.edit()
            .putString("host", host.trim())
            .putString("port", port.trim())
            .putString("protocol", protocol.name)
            .putString("route", if (forceWifi) "wifi" else "system")
            .apply()
    }

    fun saveProtocol(protocol: PrintProtocol) {
        // The two transports keep their own protocol setting.
        prefs.edit().putString(if (isBluetooth) "bt_protocol" else "protocol", protocol.name).apply()
    }

    /** Persists a confirmed discovered printer together with its identity. An
     *  unidentified candidate clears any earlier identity record. */
    fun storeConfirmed(c: Candidate) {
        // The port is stored as a string so that the port property and saveManual use the same
        // format.
        val editor = prefs.edit()
            .putString("host", c.host)
            .putString("port", c.port.toString())
        if (c.identity.identified) {
            editor.putString("auto_host", c.host)
                .putInt("auto_port", c.port)
                .putString("auto_fingerprint", c.identity.fingerprint)
                .putString("auto_description", c.identity.description)
        } else {
            // Clearing all four keys together keeps an old fingerprint from being paired with the
            // new host by saved().
            editor.remove("auto_host").remove("auto_port")
                .remove("auto_fingerprint").remove("auto_description")
        }
        // apply() writes asynchronously, but the in-memory preferences already hold the new values
        // for the next read.
        editor.apply()
    }

    /** Synchronous: `commit`, not `apply`. */
    fun useTcp() {
        // Only the mode changes; the Bluetooth address, name and protocol stay stored, so
        // switching back restores the same printer.
        prefs.edit().putString("mode", "tcp").commit()
    }

    fun useBluetooth(endpoint: PrinterEndpoint.Bluetooth) {
        // A different printer may speak a different protocol, so the previous
        // one's protocol is not carried over.
        val sameDevice = bluetoothEndpoint() == endpoint
        // The `apply { }` here is Kotlin's scope function on the editor, not Editor.apply, so all
        // these changes are written together by commit().
        prefs.edit()
            .putString("mode", "bluetooth")
            .putString("bt_address", endpoint.address)
            .putString("bt_name", endpoint.name)
            .apply { if (!sameDevice) remove("bt_protocol") }
            .commit()
    }

    private companion object {
        @Deprecated("Read mode instead")
        const val MODE_BLUETOOTH = "bluetooth"
        @Deprecated("Read mode instead")
        const val MODE_TCP = "tcp"
    }
}
