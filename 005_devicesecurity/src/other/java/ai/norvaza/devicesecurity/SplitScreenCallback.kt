/*
 * Passes a split-screen status on to Sense.raspListener, and does nothing when no listener is
 * registered.
 */
package ai.norvaza.devicesecurity

internal val SplitScreenCallback: (Boolean) -> Unit = { status ->
    Sense.raspListener?.onSplitScreenDetected(status)
}
