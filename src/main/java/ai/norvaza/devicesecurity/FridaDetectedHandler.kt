/*
 * Passes a Frida detection flag to the RASP listener, if one is registered.
 */
package ai.norvaza.devicesecurity

internal object FridaDetectedHandler : Function1<Boolean, Unit> {
    override fun invoke(isDetected: Boolean) {
        Sense.raspListener?.onFridaDetected(isDetected)
    }
}
