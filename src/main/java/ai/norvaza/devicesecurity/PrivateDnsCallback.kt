/*
 * Passes a private DNS status on to Sense.raspListener, and does nothing when no listener is
 * registered.
 */
package ai.norvaza.devicesecurity

internal val PrivateDnsCallback: (Boolean) -> Unit = { status ->
    Sense.raspListener?.onPrivateDnsDetected(status)
}
