/*
 * Passes an invalid-certificate result on to Sense.raspListener, and does nothing when no listener
 * is registered.
 */
package ai.norvaza.devicesecurity

internal object InvalidCertificateCallback : (Boolean) -> Unit {
    override fun invoke(detected: Boolean) {
        Sense.raspListener?.onInvalidCertificateDetected(detected)
    }
}
