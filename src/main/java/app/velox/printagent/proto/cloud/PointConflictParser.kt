/*
 * Turns cloud response bodies into the point-conflict, same-name, name-choice and shared-printer
 * models. Every public function accepts a null body. A missing top-level block gives null or an
 * empty list. Array entries that are not objects, or that lack a required point id or name, are
 * skipped instead of failing the parse. conflict and printerDiffers read the same "conflict" key
 * in different shapes. Both pass their device arrays to devices, so SameNameDevice entries are
 * normalized the same way everywhere. The functions share no state, so calls can come in any
 * order.
 */
package app.velox.printagent.proto.cloud

import org.json.JSONArray
import org.json.JSONObject

internal object PointConflictParser {

    /**
     * Gives null for a missing key, a JSON null or an empty string, so callers can supply defaults
     * with ?:, as in {"signal": ""} becoming "never".
     */
    private fun JSONObject.text(key: String): String? =
        if (has(key) && !isNull(key)) optString(key).ifEmpty { null } else null

    /** The `conflict` block of a response body, or null when absent. */
    fun conflict(body: JSONObject?, refused: Boolean): PointConflictInfo? {
        val parsed = body?.optJSONObject("conflict") ?: return null
        // A conflict block with no points array gives null for the whole result, not a conflict
        // with zero cards.
        val points = parsed.optJSONArray("points") ?: return null
        val cards = buildList {
            for (i in 0 until points.length()) {
                val item = points.optJSONObject(i) ?: continue
                // Entries with a missing or empty pointId are dropped. name uses optString, so a
                // missing name becomes an empty string rather than null.
                val pointId = item.text("pointId") ?: continue
                val device = item.optJSONObject("device")
                // Only the first action is used. It is kept when it is "adopt" or "replace"; any
                // other value, or an empty array, leaves action null.
                val actions = item.optJSONArray("actions")
                add(
                    PointConflictCard(
                        pointId = pointId,
                        name = item.optString("name"),
                        model = device?.text("model"),
                        platform = device?.text("platform"),
                        lastSignalAt = item.text("lastSignalAt"),
                        signal = item.text("signal") ?: "never",
                        reinstall = item.optBoolean("reinstall", false),
                        action = actions?.optString(0)?.takeIf { it == "adopt" || it == "replace" },
                        blockedReason = item.text("blockedReason"),
                    ),
                )
            }
        }
        // share defaults to false and kind to "name_in_use" when absent or empty, matching the
        // data class defaults.
        return PointConflictInfo(
            refused = refused,
            requestedName = parsed.optString("requestedName"),
            cards = cards,
            share = parsed.optBoolean("share", false),
            devices = devices(parsed.optJSONArray("devices")),
            kind = parsed.text("kind") ?: "name_in_use",
        )
    }

    /** The devices already using a point name; entries without a point id are skipped. */
    fun devices(arr: JSONArray?): List<SameNameDevice> {
        // A null array gives an empty list, so callers can pass optJSONArray results directly.
        if (arr == null) return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val pointId = item.text("pointId") ?: continue
                val device = item.optJSONObject("device")
                // printer is narrowed to "same" or "different"; a missing or unrecognized value
                // becomes "unknown".
                add(
                    SameNameDevice(
                        pointId = pointId,
                        name = item.optString("name"),
                        model = device?.text("model"),
                        platform = device?.text("platform"),
                        deviceName = device?.text("name"),
                        lastSignalAt = item.text("lastSignalAt"),
                        signal = item.text("signal") ?: "never",
                        printer = item.text("printer").let { p ->
                            when (p) {
                                "same", "different" -> p
                                else -> "unknown"
                            }
                        },
                    ),
                )
            }
        }
    }

    /** The top-level same-name block of a response body, or null when the body is absent. */
    fun sameName(body: JSONObject?): SameNameInfo? {
        // Unlike conflict, the fields are read from the top level of the body. A body without them
        // still gives an object, with an empty name, no devices and deviceNameTaken false.
        if (body == null) return null
        return SameNameInfo(
            name = body.optString("name"),
            devices = devices(body.optJSONArray("devices")),
            deviceNameTaken = body.optBoolean("deviceNameTaken", false),
        )
    }

    /**
     * The proposed point names of a response body, in payload order; empty when the
     * body carries no names array.
     */
    fun names(body: JSONObject?): List<PointNameChoice> {
        val arr = body?.optJSONArray("names") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                val name = item.text("name") ?: continue
                // A missing device count reads as 0, and entries without a non-empty name are
                // skipped.
                add(PointNameChoice(name = name, devices = item.optInt("devices", 0)))
            }
        }
    }

    /** The `conflict` block read as a differing-printer conflict, or null when absent. */
    fun printerDiffers(body: JSONObject?): PrinterDiffersInfo? {
        // Reads the same "conflict" key as conflict but does not need a points array, so any
        // conflict object gives a result.
        val parsed = body?.optJSONObject("conflict") ?: return null
        return PrinterDiffersInfo(
            name = parsed.optString("name"),
            devices = devices(parsed.optJSONArray("devices")),
        )
    }

    /** The printers shared with this account; entries that are not objects are skipped. */
    fun shared(body: JSONObject?): List<SharedPrinterCard> {
        val arr = body?.optJSONArray("printerSharedWith") ?: return emptyList()
        return buildList {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                // No point id is required here. The device object is looked up twice, and a
                // missing one leaves both deviceModel and deviceName null.
                add(
                    SharedPrinterCard(
                        name = item.optString("name"),
                        model = item.optJSONObject("device")?.text("model"),
                        lastSignalAt = item.text("lastSignalAt"),
                        signal = item.text("signal") ?: "never",
                        deviceName = item.optJSONObject("device")?.text("name"),
                    ),
                )
            }
        }
    }
}
