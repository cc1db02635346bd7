/*
 * Mutable property reference to Sense.lastJuiceJacking, which holds a String rather than a Boolean
 * like the other stored results.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastJuiceJackingRef(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        Sense.Companion::class.java,
        "lastJuiceJacking",
        "getLastJuiceJacking()Ljava/lang/String;",
        0
    ) {
    override fun get(): Any? {
        return Sense.lastJuiceJacking
    }

    override fun set(value: Any?) {
        // A non-String value throws ClassCastException, while null is stored as is.
        Sense.lastJuiceJacking = value as String?
    }
}
