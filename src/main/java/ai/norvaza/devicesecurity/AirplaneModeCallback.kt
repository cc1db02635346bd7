/*
 * Forwards each airplane mode change to the shared RASP listener, when one is set.
 */
package ai.norvaza.devicesecurity

private object AirplaneModeCallback : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        Sense.raspListener?.onAirplaneModeDetected(enabled)
    }
}
