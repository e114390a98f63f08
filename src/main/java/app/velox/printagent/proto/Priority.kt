/*
 * Declares one enum of seven categories, with no fields or behavior.
 */
package app.velox.printagent.proto

/**
 * Declaration order sets each constant's ordinal and its compareTo order.
 */
enum class Priority { HUMAN_ACTION, SERVICE, CLOUD, PRINTER, CONFIRMATION, UNCERTAIN, NORMAL }
