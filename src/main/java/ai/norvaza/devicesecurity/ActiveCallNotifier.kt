/*
 * Passes the active-call flag to Sense.raspListener, skipped when no listener is set.
 */
package ai.norvaza.devicesecurity

internal object ActiveCallNotifier : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        Sense.raspListener?.onActiveCallDetected(value)
    }
}
