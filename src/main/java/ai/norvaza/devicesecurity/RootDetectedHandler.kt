/*
 * Passes a root detection flag to the RASP listener, if one is registered.
 */
package ai.norvaza.devicesecurity

internal object RootDetectedHandler : Function1<Boolean, Unit> {
    override fun invoke(isDetected: Boolean) {
        Sense.raspListener?.onRootDetected(isDetected)
    }
}
