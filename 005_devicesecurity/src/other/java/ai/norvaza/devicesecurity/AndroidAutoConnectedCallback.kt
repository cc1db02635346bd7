/*
 * Passes an Android Auto connection result on to Sense.raspListener, and does nothing when no
 * listener is registered.
 */
package ai.norvaza.devicesecurity

internal object AndroidAutoConnectedCallback : (Boolean) -> Unit {
    override fun invoke(detected: Boolean) {
        Sense.raspListener?.onAndroidAutoConnected(detected)
    }
}
