/*
 * Passes a system proxy status on to Sense.raspListener, and does nothing when no listener is
 * registered.
 */
package ai.norvaza.devicesecurity

internal val SystemProxyCallback: (Boolean) -> Unit = { status ->
    Sense.raspListener?.onSystemProxyDetected(status)
}
