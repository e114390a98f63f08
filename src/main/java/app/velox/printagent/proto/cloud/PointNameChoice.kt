package app.velox.printagent.proto.cloud

/**
 * One proposed point name plus how many of the account's devices already use it.
 */
data class PointNameChoice(val name: String, val devices: Int)
