/*
 * Property reference to Sense.lastTimezoneSpoof: get returns the stored result, which may be null,
 * and set replaces it.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastTimezoneSpoofRef(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        Sense.Companion::class.java,
        "lastTimezoneSpoof",
        "getLastTimezoneSpoof()Ljava/lang/Boolean;",
        0
    ) {
    override fun get(): Any? {
        return Sense.lastTimezoneSpoof
    }

    override fun set(value: Any?) {
        // Any other value type throws ClassCastException here.
        Sense.lastTimezoneSpoof = value as Boolean?
    }
}
