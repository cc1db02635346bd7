/*
 * Forwards the Frida detection flag to Sense.raspListener when a listener is set.
 */
package ai.norvaza.devicesecurity

internal object FridaDetectedNotifier : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        Sense.raspListener?.onFridaDetected(value)
    }
}
