/*
 * Passes a mock-location status on to Sense.raspListener, and is skipped when no listener is
 * registered.
 */
package ai.norvaza.devicesecurity

internal val MockLocationDetectedCallback: (Boolean) -> Unit = { status ->
    Sense.raspListener?.onMockLocationDetected(status)
}
