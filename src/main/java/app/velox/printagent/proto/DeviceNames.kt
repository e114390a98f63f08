/*
 * Cleans a display name in a fixed order: invisible code points become spaces, identifiers are
 * redacted, whitespace is collapsed and trimmed, and then the length is capped. friendly and
 * preferred chain sanitize calls, so the first name that survives cleaning wins and a fixed label
 * is the last fallback.
 */
package app.velox.printagent.proto

/**
 * Sanitizes a device display name.
 *
 * A name can carry anything at all: bidi overrides, zero-width characters, a
 * very long label. The helper below turns control and bidi-control code points
 * into spaces (collapsing whitespace), redacts hardware identifiers, caps the
 * length, and returns null for a name that ends up empty.
 */
object DeviceNames {
    /**
     * The limit counts Unicode code points, not UTF-16 chars.
     */
    const val MAX_CHARS = 40

    /**
     * C0 controls, DEL and C1 controls, zero-width and direction marks, line and paragraph
     * separators with embeddings and overrides, directional isolates, and the byte-order mark.
     */
    private val INVISIBLE: List<IntRange> = listOf(
        0x00..0x1F,
        0x7F..0x9F,
        0x200B..0x200F,
        0x2028..0x202E,
        0x2066..0x2069,
        0xFEFF..0xFEFF,
    )

    fun sanitize(raw: String?): String? {
        if (raw == null) return null
        val out = StringBuilder()
        var i = 0
        // The loop steps by whole code points, so surrogate pairs such as emoji are never split.
        while (i < raw.length) {
            val cp = raw.codePointAt(i)
            i += Character.charCount(cp)
            if (INVISIBLE.any { cp in it }) out.append(' ') else out.appendCodePoint(cp)
        }
        // A visible name must not carry a MAC address.
        var cleaned = BluetoothIds.redact(out.toString()).replace(Regex("\\s+"), " ").trim()
        if (cleaned.isEmpty()) return null
        // For 45 code points, the first 40 are kept; offsetByCodePoints gives the matching char
        // index so no surrogate pair is cut, and a space left at the end is trimmed.
        if (cleaned.codePointCount(0, cleaned.length) > MAX_CHARS) {
            cleaned = cleaned.substring(0, cleaned.offsetByCodePoints(0, MAX_CHARS)).trim()
        }
        return cleaned
    }

    /** Sanitized settings name, falling back to the device model, then "Aparelho". */
    fun friendly(settingsName: String?, model: String): String =
        sanitize(settingsName) ?: sanitize(model) ?: "Aparelho"

    /** A custom device name overrides the settings name. Empty/invisible custom
     *  names do not count. */
    fun preferred(custom: String?, settingsName: String?, model: String): String =
        sanitize(custom) ?: friendly(settingsName, model)
}
