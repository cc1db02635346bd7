/*
 * Passes a root detection result to the listener, if one is set.
 */
package ai.norvaza.devicesecurity

private object RootDetectedHandler : Function1<Boolean, Unit> {
    override fun invoke(isDetected: Boolean) {
        Sense.raspListener?.onRootDetected(isDetected)
    }
}
