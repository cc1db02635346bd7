/*
 * Mutable property reference whose get and set read and write Sense.lastRootCheck.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastRootCheckRef(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        Sense.Companion::class.java,
        "lastRootCheck",
        "getLastRootCheck()Ljava/lang/Boolean;",
        0
    ) {
    override fun get(): Any? {
        return Sense.lastRootCheck
    }

    override fun set(value: Any?) {
        // Only null or a Boolean gets through the cast.
        Sense.lastRootCheck = value as Boolean?
    }
}
