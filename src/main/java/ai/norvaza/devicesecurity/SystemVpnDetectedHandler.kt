/*
 * Sends system VPN state to Sense.raspListener, doing nothing when none is registered.
 */
package ai.norvaza.devicesecurity

internal object SystemVpnDetectedHandler : (Boolean) -> Unit {
    override fun invoke(isOn: Boolean) {
        Sense.raspListener?.onSystemVpnDetected(isOn)
    }
}
