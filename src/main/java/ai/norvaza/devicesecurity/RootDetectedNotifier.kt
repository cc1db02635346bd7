/*
 * Passes the root flag to Sense.raspListener, skipped when none is set.
 */
package ai.norvaza.devicesecurity

internal object RootDetectedNotifier : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        Sense.raspListener?.onRootDetected(value)
    }
}
