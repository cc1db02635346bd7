/*
 * Mutable property reference that reads and writes Sense.lastVpn, a nullable Boolean.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastVpnRef(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        Sense.Companion::class.java,
        "lastVpn",
        "getLastVpn()Ljava/lang/Boolean;",
        0
    ) {
    override fun get(): Any? {
        return Sense.lastVpn
    }

    override fun set(value: Any?) {
        // A value that is not a Boolean or null throws ClassCastException.
        Sense.lastVpn = value as Boolean?
    }
}
