/*
 * Binds a mutable property reference to the shared Sense.lastProxy field, so reads and writes
 * through it go straight to that field.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastProxyProperty(owner: Any?) :
    MutablePropertyReference0Impl(
        owner,
        Sense.Companion::class.java,
        "lastProxy",
        "getLastProxy()Ljava/lang/Boolean;",
        0
    ) {
    override fun get() = Sense.lastProxy

    override fun set(value: Any?) {
        // A null value is kept, and a value that is not a Boolean throws ClassCastException.
        Sense.lastProxy = value as Boolean?
    }
}
