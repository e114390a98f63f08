/*
 * Pairs open, which takes the listener to notify, with close, which ends those notifications.
 */
package app.velox.printagent.proto.cloud

/**
 * Canal de acordar do cloud: avisa o [WakeListener] passado em [open] ate [close].
 */
interface WakeChannel {
    fun open(listener: WakeListener)
    fun close()
}
