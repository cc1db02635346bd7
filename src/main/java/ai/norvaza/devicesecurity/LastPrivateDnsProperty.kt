/*
 * Acts as a mutable property reference to Sense.lastPrivateDns. Get reads the stored value and set
 * writes it, where null clears it and any non-Boolean value throws ClassCastException.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastPrivateDnsProperty(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        Sense.Companion::class.java,
        "lastPrivateDns",
        "getLastPrivateDns()Ljava/lang/Boolean;",
        0
    ) {
    override fun get(): Any? = Sense.lastPrivateDns

    override fun set(value: Any?) {
        Sense.lastPrivateDns = value as Boolean?
    }
}
