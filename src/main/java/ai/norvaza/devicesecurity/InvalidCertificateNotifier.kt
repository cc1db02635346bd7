/*
 * Forwards the invalid-certificate flag to Sense.raspListener, or does nothing without a listener.
 */
package ai.norvaza.devicesecurity

internal object InvalidCertificateNotifier : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        Sense.raspListener?.onInvalidCertificateDetected(value)
    }
}
