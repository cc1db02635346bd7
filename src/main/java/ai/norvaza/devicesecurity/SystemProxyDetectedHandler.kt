/*
 * Reports system proxy state to Sense.raspListener if a listener is set.
 */
package ai.norvaza.devicesecurity

internal object SystemProxyDetectedHandler : (Boolean) -> Unit {
    override fun invoke(isOn: Boolean) {
        Sense.raspListener?.onSystemProxyDetected(isOn)
    }
}
