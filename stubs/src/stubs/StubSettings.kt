/*
 * Stand-in settings: where the stub cloud and the stub label printer listen, which accounts the
 * stub sign-in accepts, and where printed labels are written. Read from -D system properties.
 */
package stubs

import java.io.File

data class StubSettings(
    /** Loopback address that every stub listens on. */
    val host: String = "127.0.0.1",
    /** Port of the stub cloud (agent API, sign-in and realtime); 0 picks a free one. */
    val cloudPort: Int = 54321,
    /** The anon key that the stub sign-in and realtime accept in `apikey`. */
    val anonKey: String = "stub-anon-key",
    /** e-mail → password of the accounts that may sign in. */
    val accounts: Map<String, String> = mapOf("loja@example.com" to "senha-da-loja", "filial@example.com" to "senha-da-filial"),
    /** Whether the accounts let a phone join a print point whose name is in use (point-share-v1). */
    val share: Boolean = true,
    /** Address and ports of the stand-in label printer. */
    val printerHost: String = "127.0.0.1",
    val printerRawPort: Int = 9100,
    /** Port of the printer's web page; -1 serves none. */
    val printerHttpPort: Int = 80,
    /** Folder where each raw connection's bytes are stored, one file per connection. */
    val printedDir: File = File("target/printed"),
) {
    companion object {
        fun fromSystem(): StubSettings {
            val d = StubSettings()
            fun prop(name: String) = System.getProperty("stub.$name")?.takeIf { it.isNotBlank() }
            return StubSettings(
                host = prop("host") ?: d.host,
                cloudPort = prop("cloudPort")?.toInt() ?: d.cloudPort,
                anonKey = prop("anonKey") ?: d.anonKey,
                accounts = prop("accounts")?.split(',')?.associate {
                    it.substringBefore(':').trim() to it.substringAfter(':')
                } ?: d.accounts,
                share = prop("share")?.toBoolean() ?: d.share,
                printerHost = prop("printerHost") ?: d.printerHost,
                printerRawPort = prop("printerRawPort")?.toInt() ?: d.printerRawPort,
                printerHttpPort = prop("printerHttpPort")?.toInt() ?: d.printerHttpPort,
                printedDir = prop("printedDir")?.let(::File) ?: d.printedDir,
            )
        }
    }
}
