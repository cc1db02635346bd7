/*
 * Reports the unlocked-bootloader flag to Sense.raspListener, if one is set.
 */
package ai.norvaza.devicesecurity

internal object BootLoaderNotifier : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        Sense.raspListener?.onBootLoaderUnlockedDetected(value)
    }
}
