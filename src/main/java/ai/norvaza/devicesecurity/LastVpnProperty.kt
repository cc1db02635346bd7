/*
 * Binds a mutable property reference to the shared Sense.lastVpn field, so reads and writes go
 * straight to that stored VPN result.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastVpnProperty(owner: Any?) :
    MutablePropertyReference0Impl(
        owner,
        Sense.Companion::class.java,
        "lastVpn",
        "getLastVpn()Ljava/lang/Boolean;",
        0
    ) {
    override fun get() = Sense.lastVpn

    override fun set(value: Any?) {
        // A null value is kept, and a value that is not a Boolean throws ClassCastException.
        Sense.lastVpn = value as Boolean?
    }
}
