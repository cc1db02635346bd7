/*
 * Exposes Sense.lastSplitScreen as a mutable property reference, reporting its name and getter
 * signature.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastSplitScreenProperty(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        Sense.Companion::class.java,
        "lastSplitScreen",
        "getLastSplitScreen()Ljava/lang/Boolean;",
        0
    ) {
    override fun get(): Any? = Sense.lastSplitScreen

    override fun set(value: Any?) {
        // Null is stored as is, while a non-Boolean value throws ClassCastException.
        Sense.lastSplitScreen = value as Boolean?
    }
}
