/*
 * Gives Sense.lastProxy a mutable property reference. Set accepts null or a Boolean, and any other
 * value fails the cast with ClassCastException.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastProxyProperty(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        Sense.Companion::class.java,
        "lastProxy",
        "getLastProxy()Ljava/lang/Boolean;",
        0
    ) {
    override fun get(): Any? = Sense.lastProxy

    override fun set(value: Any?) {
        Sense.lastProxy = value as Boolean?
    }
}
