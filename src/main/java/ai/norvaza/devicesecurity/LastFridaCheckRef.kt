/*
 * Lets callers read and overwrite Sense.lastFridaCheck through a mutable property reference
 * instead of using the field directly.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastFridaCheckRef(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        Sense.Companion::class.java,
        "lastFridaCheck",
        "getLastFridaCheck()Ljava/lang/Boolean;",
        0
    ) {
    override fun get(): Any? {
        return Sense.lastFridaCheck
    }

    override fun set(value: Any?) {
        // A value that is neither null nor a Boolean fails this cast.
        Sense.lastFridaCheck = value as Boolean?
    }
}
