/*
 * Exposes Sense's stored lastJuiceJacking as a mutable property reference; unlike the other
 * references, it holds a String rather than a Boolean.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastJuiceJackingRef(typeReceiver: Any?) : MutablePropertyReference0Impl(
    typeReceiver,
    Sense.Companion::class.java,
    "lastJuiceJacking",
    "getLastJuiceJacking()Ljava/lang/String;",
    0
) {
    override fun get(): Any? {
        return Sense.lastJuiceJacking
    }

    /**
     * Only null or a String is accepted; any other type throws ClassCastException.
     */
    override fun set(value: Any?) {
        Sense.lastJuiceJacking = value as String?
    }

}
