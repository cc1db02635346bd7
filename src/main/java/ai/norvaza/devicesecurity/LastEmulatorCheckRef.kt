/*
 * Exposes Sense's stored lastEmulatorCheck as a mutable property reference that generic code can
 * read and overwrite.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastEmulatorCheckRef(typeReceiver: Any?) : MutablePropertyReference0Impl(
    typeReceiver,
    Sense.Companion::class.java,
    "lastEmulatorCheck",
    "getLastEmulatorCheck()Ljava/lang/Boolean;",
    0
) {
    override fun get(): Any? {
        return Sense.lastEmulatorCheck
    }

    /**
     * Null is accepted; any non-Boolean value fails the cast with ClassCastException.
     */
    override fun set(value: Any?) {
        Sense.lastEmulatorCheck = value as Boolean?
    }

}
