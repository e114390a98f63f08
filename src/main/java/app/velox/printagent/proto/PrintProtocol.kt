/*
 * Label-carrying print languages; status queries and reads depend on them.
 */
package app.velox.printagent.proto

enum class PrintProtocol(val label: String) { ZPL("ZPL"), TSPL("TSPL") }
