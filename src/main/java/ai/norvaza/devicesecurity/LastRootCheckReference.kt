/*
 * A mutable property reference that reads and writes Sense.lastRootCheck as a nullable Boolean.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastRootCheckReference(owner: Sense.Companion) :
    MutablePropertyReference0Impl(
        owner,
        Sense.Companion::class.java,
        "lastRootCheck",
        "getLastRootCheck()Ljava/lang/Boolean;",
        0,
    ) {
    override fun get(): Any? = Sense.lastRootCheck

    override fun set(value: Any?) {
        // A non-null value that is not a Boolean throws ClassCastException.
        Sense.lastRootCheck = value as Boolean?
    }
}
