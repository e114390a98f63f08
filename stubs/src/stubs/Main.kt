/*
 * Starts the stand-in cloud and the stand-in label printer with the -Dstub.* settings, prints
 * where they listen, and runs until stopped.
 */
package stubs

fun main() {
    val settings = StubSettings.fromSystem()
    val cloud = CloudStub(settings).start()
    val printer = PrinterStub(settings).start()
    println("Stub cloud: ${cloud.url} (server and sign-in; anon key \"${settings.anonKey}\")")
    println("Accounts: ${settings.accounts.keys.joinToString()}")
    println("Stub printer: ${settings.printerHost}:${printer.rawPort} raw" +
        (if (settings.printerHttpPort >= 0) ", web page on port ${settings.printerHttpPort}" else "") +
        "; labels in ${settings.printedDir.absolutePath}")
    Runtime.getRuntime().addShutdownHook(Thread { cloud.close(); printer.close() })
    Thread.currentThread().join()
}
