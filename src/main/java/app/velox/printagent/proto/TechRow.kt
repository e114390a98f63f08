/*
 * One label/value line of the technical summary.
 */
package app.velox.printagent.proto

data class TechRow(val label: String, val value: String)
