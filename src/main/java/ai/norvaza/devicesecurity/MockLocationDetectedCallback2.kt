/*
 * Passes a mock-location result on to Sense.raspListener, and does nothing when no listener is
 * registered.
 */
package ai.norvaza.devicesecurity

internal val MockLocationDetectedCallback2: (Boolean) -> Unit = { detected ->
    Sense.raspListener?.onMockLocationDetected(detected)
}
