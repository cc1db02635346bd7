/*
 * Passes an emulator detection result on to Sense.raspListener, and does nothing when no listener
 * is registered.
 */
package ai.norvaza.devicesecurity

internal object EmulatorDetectedCallback : (Boolean) -> Unit {
    override fun invoke(detected: Boolean) {
        Sense.raspListener?.onEmulatorDetected(detected)
    }
}
