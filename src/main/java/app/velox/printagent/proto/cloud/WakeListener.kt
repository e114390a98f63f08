/*
 * Receives wake signals and connection changes. Implementers must define every callback except
 * onCheck.
 */
package app.velox.printagent.proto.cloud

/** Sinais do canal de acordar. */
interface WakeListener {
    fun onWake()

    /** Wake amarrado a um check; por padrao nao faz nada. */
    fun onCheck(checkId: String) {}

    fun onConnected()

    fun onDisconnected()
}
