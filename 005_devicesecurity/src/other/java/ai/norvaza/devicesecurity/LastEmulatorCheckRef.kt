/*
 * Property reference whose get and set go straight to Sense.lastEmulatorCheck.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastEmulatorCheckRef(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        Sense.Companion::class.java,
        "lastEmulatorCheck",
        "getLastEmulatorCheck()Ljava/lang/Boolean;",
        0
    ) {
    override fun get(): Any? {
        return Sense.lastEmulatorCheck
    }

    override fun set(value: Any?) {
        // Null is accepted, but any other non-Boolean value fails the cast.
        Sense.lastEmulatorCheck = value as Boolean?
    }
}
