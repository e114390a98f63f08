package app.velox.printagent.proto

/** One entry of the transmission history: when it happened, its result and its support code. */
data class HistoryItem(val atMs: Long, val result: TransmissionResult, val supportCode: String)
