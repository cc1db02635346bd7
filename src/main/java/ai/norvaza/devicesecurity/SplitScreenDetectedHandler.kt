/*
 * Relays split-screen state to Sense.raspListener; nothing happens if it is null.
 */
package ai.norvaza.devicesecurity

internal object SplitScreenDetectedHandler : (Boolean) -> Unit {
    override fun invoke(isOn: Boolean) {
        Sense.raspListener?.onSplitScreenDetected(isOn)
    }
}
