/*
 * Passes the private DNS state to the listener when one is registered.
 */
package ai.norvaza.devicesecurity

private object PrivateDnsDetectedHandler : Function1<Boolean, Unit> {
    override fun invoke(isOn: Boolean) {
        Sense.raspListener?.onPrivateDnsDetected(isOn)
    }
}
