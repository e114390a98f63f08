/*
 * How one link of the connection diagram is doing, from sending right now to switched off.
 */
package app.velox.printagent.proto

enum class LinkState { ACTIVE, OK, CONNECTING, ATTENTION, BROKEN, OFF }
