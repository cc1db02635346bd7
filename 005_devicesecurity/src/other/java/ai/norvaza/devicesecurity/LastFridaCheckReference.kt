/*
 * Presents Sense.lastFridaCheck as a mutable property reference whose get and set read and write
 * that field directly.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class LastFridaCheckReference(owner: Any?) :
    MutablePropertyReference0Impl(owner, Sense.Companion::class.java, "lastFridaCheck", "getLastFridaCheck()Ljava/lang/Boolean;", 0) {
    override fun get(): Any? = Sense.lastFridaCheck

    override fun set(value: Any?) {
        // Null passes the cast; any other non-Boolean value throws ClassCastException.
        Sense.lastFridaCheck = value as Boolean?
    }
}
