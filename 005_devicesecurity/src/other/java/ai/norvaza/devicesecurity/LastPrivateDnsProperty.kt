/*
 * Binds a mutable property reference to the shared Sense.lastPrivateDns field, so code that takes
 * a property reference reads and writes that one field.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastPrivateDnsProperty(owner: Any?) :
    MutablePropertyReference0Impl(
        owner,
        Sense.Companion::class.java,
        "lastPrivateDns",
        "getLastPrivateDns()Ljava/lang/Boolean;",
        0
    ) {
    override fun get() = Sense.lastPrivateDns

    override fun set(value: Any?) {
        // A null value is stored as is, and any non-Boolean value fails the cast with
        // ClassCastException.
        Sense.lastPrivateDns = value as Boolean?
    }
}
