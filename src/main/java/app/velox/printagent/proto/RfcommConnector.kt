package app.velox.printagent.proto

import java.io.IOException

/**
 * Prepara um socket Bluetooth clássico (RFCOMM) até uma impressora, pronto para a fase raw.
 */
interface RfcommConnector {
    /** Prepara o socket para [address]; devolve o socket pronto ou o motivo da recusa. */
    @Throws(IOException::class)
    fun prepare(address: String): RfcommPrepared
}
