/*
 * Reports the emulator flag to Sense.raspListener, skipped while the listener is null.
 */
package ai.norvaza.devicesecurity

internal object EmulatorNotifier : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        Sense.raspListener?.onEmulatorDetected(value)
    }
}
