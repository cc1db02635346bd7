/*
 * Stores the active-call flag in Sense.isActiveOnCall, then hands that value to
 * Sense.emitIfChanged along with the lastisActiveOnCall reference and ActiveCallNotifier.
 */
package ai.norvaza.devicesecurity

internal object ActiveCallUpdater : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        Sense.isActiveOnCall = value
        Sense.emitIfChanged(LastActiveOnCallRef(Sense.Companion), Sense.isActiveOnCall, ActiveCallNotifier)
    }
}
