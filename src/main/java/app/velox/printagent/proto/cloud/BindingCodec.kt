/*
 * Converts a printer binding to and from one stored string. TCP bindings use a plain
 * host|port|protocol form, and Bluetooth bindings use a v2:-prefixed JSON object. Decode picks the
 * format by that prefix.
 */
package app.velox.printagent.proto.cloud

import app.velox.printagent.proto.PrintProtocol
import app.velox.printagent.proto.PrinterEndpoint
import app.velox.printagent.proto.Target
import org.json.JSONObject

/** Persistence codec for [PrinterBinding]. */
object BindingCodec {

    private const val V2 = "v2:"

    /**
     * A TCP binding to printer.local on port 9100 encodes as printer.local|9100| followed by the
     * protocol's enum name.
     */
    fun encode(binding: PrinterBinding): String = when (val endpoint = binding.endpoint) {
        is PrinterEndpoint.Tcp ->
            "${endpoint.target.host}|${endpoint.target.port}|${binding.protocol.name}"
        is PrinterEndpoint.Bluetooth -> V2 + JSONObject()
            .put("transport", "bluetooth")
            .put("address", endpoint.address)
            .put("name", endpoint.name)
            .put("protocol", binding.protocol.name)
    }

    fun decode(raw: String?): PrinterBinding? {
        if (raw.isNullOrEmpty()) return null
        if (raw.startsWith(V2)) return decodeV2(raw.removePrefix(V2))
        val parts = raw.split('|')
        // Input without exactly three fields, with a non-numeric port or with an unknown protocol
        // name yields null rather than throwing.
        if (parts.size != 3) return null
        val port = parts[1].toIntOrNull() ?: return null
        val protocol = protocol(parts[2]) ?: return null
        return PrinterBinding(Target(parts[0], port), protocol)
    }

    /**
     * Bad JSON, a wrong transport or a failed endpoint construction all become null, so callers
     * treat bad stored data as no binding.
     */
    private fun decodeV2(json: String): PrinterBinding? = try {
        val obj = JSONObject(json)
        val protocol = protocol(obj.optString("protocol")) ?: return null
        if (obj.optString("transport") != "bluetooth") return null
        val endpoint = PrinterEndpoint.Bluetooth.of(
            obj.optString("address"),
            obj.optString("name"),
        ) ?: return null
        PrinterBinding(endpoint, protocol)
    } catch (_: Exception) {
        null
    }

    private fun protocol(name: String): PrintProtocol? =
        PrintProtocol.values().firstOrNull { it.name == name }
}
