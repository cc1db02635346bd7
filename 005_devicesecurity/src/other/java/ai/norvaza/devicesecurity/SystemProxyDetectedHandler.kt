/*
 * Forwards the system proxy state to the listener, if one is set.
 */
package ai.norvaza.devicesecurity

private object SystemProxyDetectedHandler : Function1<Boolean, Unit> {
    override fun invoke(isOn: Boolean) {
        Sense.raspListener?.onSystemProxyDetected(isOn)
    }
}
