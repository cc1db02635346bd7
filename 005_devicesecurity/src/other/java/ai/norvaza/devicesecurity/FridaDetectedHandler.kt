/*
 * Forwards a Frida detection result to the listener, if one is registered.
 */
package ai.norvaza.devicesecurity

private object FridaDetectedHandler : Function1<Boolean, Unit> {
    override fun invoke(isDetected: Boolean) {
        Sense.raspListener?.onFridaDetected(isDetected)
    }
}
