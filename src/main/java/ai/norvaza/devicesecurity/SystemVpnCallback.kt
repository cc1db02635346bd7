/*
 * Forwards the system VPN result to raspListener when one is set.
 */
package ai.norvaza.devicesecurity

object SystemVpnCallback : (Boolean) -> Unit {
    override fun invoke(isSystemVpn: Boolean) {
        Sense.raspListener?.onSystemVpnDetected(isSystemVpn)
    }
}
