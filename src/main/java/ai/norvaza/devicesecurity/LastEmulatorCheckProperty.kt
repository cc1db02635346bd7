/*
 * Binds a mutable property reference to the shared Sense.lastEmulatorCheck field, so reads and
 * writes go straight to the stored emulator result.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastEmulatorCheckProperty(owner: Any?) :
    MutablePropertyReference0Impl(
        owner,
        Sense.Companion::class.java,
        "lastEmulatorCheck",
        "getLastEmulatorCheck()Ljava/lang/Boolean;",
        0
    ) {
    override fun get() = Sense.lastEmulatorCheck

    override fun set(value: Any?) {
        // A null value is kept, and a value that is not a Boolean throws ClassCastException.
        Sense.lastEmulatorCheck = value as Boolean?
    }
}
