/*
 * Presents Sense.lastPrivateDns as a mutable property reference whose get and set go directly to
 * that field.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class LastPrivateDnsReference(owner: Any?) :
    MutablePropertyReference0Impl(
        owner,
        Sense.Companion::class.java,
        "lastPrivateDns",
        "getLastPrivateDns()Ljava/lang/Boolean;",
        0
    ) {
    override fun get(): Any? = Sense.lastPrivateDns

    override fun set(value: Any?) {
        // Null is stored as is; any other non-Boolean throws ClassCastException.
        Sense.lastPrivateDns = value as Boolean?
    }
}
