/*
 * Forwards the split screen state to the listener when one is registered.
 */
package ai.norvaza.devicesecurity

private object SplitScreenDetectedHandler : Function1<Boolean, Unit> {
    override fun invoke(isOn: Boolean) {
        Sense.raspListener?.onSplitScreenDetected(isOn)
    }
}
