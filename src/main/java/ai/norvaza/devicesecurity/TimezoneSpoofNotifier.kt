/*
 * Ignores its argument and reports the current Sense.timezoneSpoof to Sense.raspListener, if one
 * is set.
 */
package ai.norvaza.devicesecurity

internal object TimezoneSpoofNotifier : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        Sense.raspListener?.onTimezoneSpoofDetected(Sense.timezoneSpoof)
    }
}
