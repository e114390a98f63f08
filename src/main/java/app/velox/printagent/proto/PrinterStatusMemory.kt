package app.velox.printagent.proto

import app.velox.printagent.proto.cloud.PrinterBinding

/**
 * Registro, por impressora, de como a sonda de status se comportou; a chave vem de [keyOf].
 * [NONE] não guarda nada.
 */
interface PrinterStatusMemory {
    fun answered(key: String): Boolean
    fun remember(key: String)

    companion object {
        fun keyOf(binding: PrinterBinding): String = when (val e = binding.endpoint) {
            is PrinterEndpoint.Bluetooth -> "${e.address}|${binding.protocol}"
            is PrinterEndpoint.Tcp -> "tcp|${e.target}|${binding.protocol}"
        }

        val NONE: PrinterStatusMemory = object : PrinterStatusMemory {
            override fun answered(key: String) = false
            override fun remember(key: String) = Unit
        }
    }
}
