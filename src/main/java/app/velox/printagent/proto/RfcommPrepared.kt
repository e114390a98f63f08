package app.velox.printagent.proto

/**
 * Resultado de [RfcommConnector.prepare]: socket pronto ou recusa com o motivo.
 */
sealed class RfcommPrepared {
    data class Ready(val socket: RfcommSocket) : RfcommPrepared()
    data class Refused(val kind: FailureKind, val message: String) : RfcommPrepared()
}
