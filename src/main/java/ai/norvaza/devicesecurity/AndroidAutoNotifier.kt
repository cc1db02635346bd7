/*
 * Passes the Android Auto connection flag to Sense.raspListener, doing nothing when the listener
 * is null.
 */
package ai.norvaza.devicesecurity

internal object AndroidAutoNotifier : Function1<Boolean, Unit> {
    override fun invoke(value: Boolean) {
        Sense.raspListener?.onAndroidAutoConnected(value)
    }
}
