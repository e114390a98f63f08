/*
 * Pairs a realtime token with a channel name as one value.
 */
package app.velox.printagent.proto.cloud

data class RealtimeTokenInfo(val token: String, val channel: String)
