/*
 * Binds a mutable property reference to Sense.lastJuiceJacking; unlike the Boolean references, it
 * holds the level string, such as "HIGH".
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastJuiceJackingProperty(owner: Any?) :
    MutablePropertyReference0Impl(
        owner,
        Sense.Companion::class.java,
        "lastJuiceJacking",
        "getLastJuiceJacking()Ljava/lang/String;",
        0
    ) {
    override fun get() = Sense.lastJuiceJacking

    override fun set(value: Any?) {
        // The cast is to String?, so a null value is kept and a Boolean value throws
        // ClassCastException.
        Sense.lastJuiceJacking = value as String?
    }
}
