/*
 * Immutable result of `HomeStatus.derive`. `connectionLine` defaults to null and `printerStale` to
 * false.
 */
package app.velox.printagent.proto

data class HomeView(
    val headline: String,
    val instruction: String,
    val tone: Tone,
    val action: HomeAction?,
    val priority: Priority,
    val printerLine: String,
    val serviceLine: String,
    val connectionLine: String? = null,
    val printerStale: Boolean = false,
)
