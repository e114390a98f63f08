/*
 * Holds nanosecond timestamps for an optional wake, plus fetch start and end.
 */
package app.velox.printagent.proto.cloud

data class PhoneTimeline(val wakeAtNs: Long?, val fetchStartNs: Long, val fetchEndNs: Long)
