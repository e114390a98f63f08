/*
 * Checks that IsoTime turns ISO instants with Z or a numeric offset into epoch milliseconds, and
 * yields null for an invalid month, non-ISO text or null.
 */
package app.velox.printagent.proto

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class IsoTimeTest {
    @Test
    fun readsUtcAndOffsetInstantsAndRefusesTheRest() {
        assertEquals(1_714_566_600_000L, IsoTime.epochMs("2024-05-01T12:30:00Z"))
        // The -03:00 offset moves 09:30 to 12:30 UTC, and the fraction .123456 is cut to 123 ms.
        assertEquals(1_714_566_600_123L, IsoTime.epochMs("2024-05-01T09:30:00.123456-03:00"))
        assertEquals(1_714_566_600_000L, IsoTime.epochMs("2024-05-01T09:30:00-0300"))
        assertNull(IsoTime.epochMs("2024-13-01T12:30:00Z"))
        assertNull(IsoTime.epochMs("ontem"))
        assertNull(IsoTime.epochMs(null))
        assertNull(IsoTime.short("2024-05-01 12:30"))
    }
}
