package app.velox.printagent.proto

/** Título e texto curto. */
data class OngoingText(val title: String, val text: String)
