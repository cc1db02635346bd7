/*
 * Binds a mutable property reference to the shared Sense.lastTimezoneSpoof field, so get and set
 * act directly on the stored timezone-spoof result.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastTimezoneSpoofProperty(owner: Any?) :
    MutablePropertyReference0Impl(
        owner,
        Sense.Companion::class.java,
        "lastTimezoneSpoof",
        "getLastTimezoneSpoof()Ljava/lang/Boolean;",
        0
    ) {
    override fun get() = Sense.lastTimezoneSpoof

    override fun set(value: Any?) {
        // A null value is accepted, and a value that is not a Boolean throws ClassCastException.
        Sense.lastTimezoneSpoof = value as Boolean?
    }
}
