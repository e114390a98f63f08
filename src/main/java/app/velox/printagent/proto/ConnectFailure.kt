package app.velox.printagent.proto

/**
 * A connect attempt failed with a known cause, carried as a
 * [FailureKind] instead of only the OS exception text.
 */
class ConnectFailure(val kind: FailureKind, message: String) : Exception(message)
