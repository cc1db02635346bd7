/*
 * Passes the Android Auto connection state to the listener, if one is registered.
 */
package ai.norvaza.devicesecurity

internal object AndroidAutoConnectedCallback : (Boolean) -> Unit {
    override fun invoke(connected: Boolean) {
        Sense.raspListener?.onAndroidAutoConnected(connected)
    }
}
