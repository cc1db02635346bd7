/*
 * A mutable property reference that reads and writes Sense.lastFridaCheck as a nullable Boolean.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastFridaCheckReference(owner: Sense.Companion) :
    MutablePropertyReference0Impl(
        owner,
        Sense.Companion::class.java,
        "lastFridaCheck",
        "getLastFridaCheck()Ljava/lang/Boolean;",
        0,
    ) {
    override fun get(): Any? = Sense.lastFridaCheck

    override fun set(value: Any?) {
        // A non-null value that is not a Boolean throws ClassCastException.
        Sense.lastFridaCheck = value as Boolean?
    }
}
