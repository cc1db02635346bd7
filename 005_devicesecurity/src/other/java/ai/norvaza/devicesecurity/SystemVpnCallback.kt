/*
 * Passes a system VPN status on to Sense.raspListener, and does nothing when no listener is
 * registered.
 */
package ai.norvaza.devicesecurity

internal val SystemVpnCallback: (Boolean) -> Unit = { status ->
    Sense.raspListener?.onSystemVpnDetected(status)
}
