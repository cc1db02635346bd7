/*
 * Forwards the system proxy result to raspListener when one is set.
 */
package ai.norvaza.devicesecurity

object SystemProxyCallback : (Boolean) -> Unit {
    override fun invoke(isSystemProxy: Boolean) {
        Sense.raspListener?.onSystemProxyDetected(isSystemProxy)
    }
}
