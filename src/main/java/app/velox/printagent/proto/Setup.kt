/*
 * Builds the Portuguese text for the setup screens from plain values, with no Android dependency,
 * so each string comes from a pure function. The connect message compares two names, the entry
 * label depends on whether a fixed cloud target exists, and the environment line covers every
 * CloudTarget case.
 */
package app.velox.printagent.proto

import app.velox.printagent.proto.cloud.CloudTarget

/**
 * Copy and labels for the setup screens. Android-free.
 */
object Setup {
    /**
     * Human message shown after a successful connect. When the server named the print point
     * differently from what the installer typed, the message says which name the server uses.
     */
    fun connectedMessage(typed: String, server: String?): String = when {
        // The comparison ignores case, so typed "Caixa" with server "caixa" gives the short
        // message; a null server name does too.
        server == null || server.equals(typed, ignoreCase = true) -> "Conta conectada."
        else -> "Conta conectada. No ValidaChef este ponto de impressão se chama \"$server\"."
    }

    /**
     * Entry label on the login step, depending on whether a fixed cloud target is set.
     */
    fun cloudEntryLabel(fixedTarget: CloudTarget?): String =
        if (fixedTarget == null) "Cloud (homologação) →" else "Cloud e vínculo →"

    /**
     * One line identifying which environment a login screen talks to, so an installer never has to
     * guess which backend a session belongs to.
     */
    fun environmentLine(t: CloudTarget): String = when (t) {
        is CloudTarget.Production -> "Ambiente: Produção"
        is CloudTarget.Staging -> "Ambiente: Staging (homologação). Só aceita contas do ValidaChef Staging."
        is CloudTarget.Local -> "Ambiente: Local (simulado)"
    }
}
