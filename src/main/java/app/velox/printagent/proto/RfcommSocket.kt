package app.velox.printagent.proto

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Socket RFCOMM usado na fase raw; a leitura é opcional e, por padrão, indisponível.
 */
interface RfcommSocket {
    @Throws(IOException::class)
    fun inputStream(): InputStream = throw IOException("leitura não disponível")

    @Throws(IOException::class)
    fun outputStream(): OutputStream

    @Throws(IOException::class)
    fun connect()

    @Throws(IOException::class)
    fun close()
}
