/*
 * Gives Sense.lastVpn a mutable property reference: get reads it, set casts to Boolean? and writes
 * it, so a value of another type throws ClassCastException.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Mutable property reference to Sense.lastVpn.
 */
class LastVpnReference(receiver: Sense.Companion) :
    MutablePropertyReference0Impl(
        receiver,
        Sense.Companion::class.java,
        "lastVpn",
        "getLastVpn()Ljava/lang/Boolean;",
        0
    ) {
    override fun get(): Any? = Sense.lastVpn
    override fun set(value: Any?) { Sense.lastVpn = value as Boolean? }
}
