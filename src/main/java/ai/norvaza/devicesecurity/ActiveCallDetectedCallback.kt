/*
 * Passes the active-call status on to Sense.raspListener; ActiveCallCallback hands it to
 * emitIfChanged, so it fires only when the call state changed.
 */
package ai.norvaza.devicesecurity

internal val ActiveCallDetectedCallback: (Boolean) -> Unit = { status ->
    Sense.raspListener?.onActiveCallDetected(status)
}
