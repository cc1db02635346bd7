/*
 * Passes the emulator check result to the listener, if one is registered.
 */
package ai.norvaza.devicesecurity

internal object EmulatorDetectedCallback : (Boolean) -> Unit {
    override fun invoke(detected: Boolean) {
        Sense.raspListener?.onEmulatorDetected(detected)
    }
}
