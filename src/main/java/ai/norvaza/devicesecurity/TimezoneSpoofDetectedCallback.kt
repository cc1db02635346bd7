/*
 * Reports the shared Sense.timezoneSpoof flag to the listener rather than its own argument, and is
 * skipped when no listener is registered.
 */
package ai.norvaza.devicesecurity

internal object TimezoneSpoofDetectedCallback : (Boolean) -> Unit {
    override fun invoke(status: Boolean) {
        Sense.raspListener?.onTimezoneSpoofDetected(Sense.timezoneSpoof)
    }
}
