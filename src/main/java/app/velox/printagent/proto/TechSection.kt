/*
 * Groups a titled, ordered list of TechRow entries into one section.
 */
package app.velox.printagent.proto

data class TechSection(
    val title: String,
    val rows: List<TechRow>,
)
