/*
 * Forwards a private DNS state to Sense.raspListener, skipping it when unset.
 */
package ai.norvaza.devicesecurity

internal object PrivateDnsDetectedHandler : (Boolean) -> Unit {
    override fun invoke(isOn: Boolean) {
        Sense.raspListener?.onPrivateDnsDetected(isOn)
    }
}
