/*
 * Forwards the split-screen result to raspListener when one is set.
 */
package ai.norvaza.devicesecurity

object SplitScreenCallback : (Boolean) -> Unit {
    override fun invoke(splitScreen: Boolean) {
        Sense.raspListener?.onSplitScreenDetected(splitScreen)
    }
}
