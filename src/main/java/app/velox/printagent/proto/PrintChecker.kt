/*
 * Runs one printer connection check and returns the result as a versioned JSON object. run reads
 * the current binding, stops early with no_printer or busy, then picks bluetoothCheck or wifiCheck
 * by endpoint type, and every path ends in finish. memory is shared across calls: a Bluetooth
 * status probe is sent only for printers already remembered there, and finish remembers a printer
 * only after its probe was answered.
 */
package app.velox.printagent.proto

import app.velox.printagent.proto.cloud.DeliveryDiagnostic
import app.velox.printagent.proto.cloud.PrinterBinding
import org.json.JSONObject

/**
 * Executa um teste de conexão com a impressora vinculada e monta o
 * [JSONObject] com o resultado.
 *
 * - Se já há uma entrega em curso ([processing]), responde `busy` sem tocar
 *   na impressora.
 * - A sonda de status só vai junto quando [memory] sabe que essa impressora
 *   já respondeu antes; uma resposta nova é guardada em [memory].
 */
class PrintChecker(
    private val binding: () -> PrinterBinding?,
    private val bluetooth: (PrinterEndpoint.Bluetooth, BluetoothRfcommClient.StatusProbe?) -> BluetoothRfcommClient.CheckOutcome,
    private val wifiProbe: (PrinterEndpoint.Tcp) -> TcpRawClient.ProbeResult,
    private val memory: PrinterStatusMemory,
    private val processing: () -> Boolean,
    private val deviceContext: () -> JSONObject,
    private val wifiRssi: () -> Int?,
) {
    fun run(checkId: String): JSONObject {
        // v is the result's schema version; checkId is echoed as given, and isCheckId is not
        // applied here.
        val o = JSONObject().put("v", 1).put("checkId", checkId)
        val b = binding()
        if (b == null) return finish(o.put("outcome", "no_printer"), null)
        // This runs before any endpoint access, so an active delivery is never disturbed; finish
        // still adds the device context.
        if (processing()) return finish(o.put("outcome", "busy"), b)
        return try {
            when (val ep = b.endpoint) {
                is PrinterEndpoint.Bluetooth -> bluetoothCheck(o, b, ep)
                is PrinterEndpoint.Tcp -> wifiCheck(o, b, ep)
            }
        } catch (e: Exception) {
            // Qualquer falha inesperada vira not_reached em vez de derrubar o teste.
            o.put("outcome", "not_reached")
                .put("failure", JSONObject().put("kind", "CONNECT_FAILED")
                    .put("message", BluetoothIds.redact(e::class.java.simpleName)))
            // Only the exception's class name is reported, never its message text.
            finish(o, b)
        }
    }

    private fun bluetoothCheck(o: JSONObject, b: PrinterBinding, ep: PrinterEndpoint.Bluetooth): JSONObject {
        val k = PrinterStatusMemory.keyOf(b)
        // The probe's request and its completion test both follow the binding's protocol; an
        // unremembered key gets no probe.
        val probe = if (memory.answered(k)) BluetoothRfcommClient.StatusProbe(
            PrinterStatusQuery.request(b.protocol),
            { PrinterStatusQuery.isComplete(b.protocol, it) },
        ) else null
        o.put("transport", "bluetooth")
        when (val r = bluetooth(ep, probe)) {
            BluetoothRfcommClient.CheckOutcome.Busy -> o.put("outcome", "busy")
            is BluetoothRfcommClient.CheckOutcome.NotReached -> {
                o.put("outcome", "not_reached")
                    .put("failure", JSONObject().put("kind", r.kind.name)
                        .put("message", BluetoothIds.redact(r.trace?.message ?: r.message).take(DeliveryDiagnostic.MAX_MESSAGE)))
                r.trace?.let { putTrace(o, it) }
            }
            is BluetoothRfcommClient.CheckOutcome.Reached -> {
                o.put("outcome", "reached").put("connectMs", r.connectMs).put("held", r.held)
                putTrace(o, r.trace)
                // status is attached only when a probe was sent, and that is the only way finish
                // can see answered and remember the printer.
                if (probe != null) o.put("status", status(b.protocol, r.status))
            }
        }
        return finish(o, b)
    }

    private fun wifiCheck(o: JSONObject, b: PrinterBinding, ep: PrinterEndpoint.Tcp): JSONObject {
        o.put("transport", "wifi")
        // Wi-Fi results never carry a status object, so finish never remembers a Wi-Fi printer.
        when (val r = wifiProbe(ep)) {
            is TcpRawClient.ProbeResult.Reachable ->
                o.put("outcome", "reached").put("connectMs", r.connectMs).put("held", false)
            is TcpRawClient.ProbeResult.Unreachable ->
                // DEVICE_BUSY conta como busy, como no Bluetooth.
                if (r.kind == FailureKind.DEVICE_BUSY)
                    o.put("outcome", "busy")
                else o.put("outcome", "not_reached")
                    .put("failure", JSONObject().put("kind", r.kind.name)
                        .put("message", BluetoothIds.redact(r.message).take(DeliveryDiagnostic.MAX_MESSAGE)))
        }
        // RSSI is added for every Wi-Fi outcome, busy included, and left out when null.
        wifiRssi()?.let { o.put("wifiRssi", it) }
        return finish(o, b)
    }

    /**
     * asked is always true because this is called only after a probe was sent; a null or
     * non-Answered value gives answered false. raw and summary are capped at 64 and 80 characters,
     * and an unknown ready becomes JSON null.
     */
    private fun status(protocol: PrintProtocol, s: BluetoothRfcommClient.StatusAnswer?): JSONObject =
        JSONObject().put("asked", true).also {
            when (s) {
                is BluetoothRfcommClient.StatusAnswer.Answered -> {
                    val read = PrinterStatusQuery.read(protocol, s.bytes)
                    it.put("answered", true).put("raw", read.raw.take(64))
                        .put("summary", read.summary.take(80)).put("ready", read.ready ?: JSONObject.NULL)
                }
                else -> it.put("answered", false)
            }
        }

    private fun putTrace(o: JSONObject, t: TryTrace) {
        // Missing trace values are written as JSON null rather than left out, so acl always has
        // all three keys.
        o.put("acl", JSONObject()
            .put("before", t.aclBefore ?: JSONObject.NULL)
            .put("up", t.aclUp ?: JSONObject.NULL)
            .put("upMs", t.aclUpMs ?: JSONObject.NULL))
    }

    private fun finish(o: JSONObject, b: PrinterBinding?): JSONObject {
        // Só lembra a impressora quando ela respondeu à sonda de status.
        val s = o.optJSONObject("status")
        // optBoolean gives false for a missing key, so only an explicit answered true counts.
        if (b != null && s != null && s.optBoolean("answered")) memory.remember(PrinterStatusMemory.keyOf(b))
        // If deviceContext throws, the error is swallowed and the result is returned without
        // device.
        runCatching { deviceContext() }.getOrNull()?.let { o.put("device", it) }
        return o
    }

    companion object {
        /**
         * Accepts only canonical hyphenated UUIDs with version digit 1 to 8 and variant 8, 9, a or
         * b, in either case; a 32-digit form without hyphens fails.
         */
        private val CHECK_ID = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[1-8][0-9a-fA-F]{3}-[89abAB][0-9a-fA-F]{3}-[0-9a-fA-F]{12}$")
        fun isCheckId(v: String?) = v != null && CHECK_ID.matches(v)
    }
}
