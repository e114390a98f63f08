/*
 * The grades of the diagram's two links: cloud–phone and phone–printer.
 */
package app.velox.printagent.proto

data class Links(val cloud: LinkState, val printer: LinkState)
