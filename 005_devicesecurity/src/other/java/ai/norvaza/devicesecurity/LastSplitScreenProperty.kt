/*
 * Binds a mutable property reference to the shared Sense.lastSplitScreen field, so get and set act
 * directly on that stored split-screen state.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastSplitScreenProperty(owner: Any?) :
    MutablePropertyReference0Impl(
        owner,
        Sense.Companion::class.java,
        "lastSplitScreen",
        "getLastSplitScreen()Ljava/lang/Boolean;",
        0
    ) {
    override fun get() = Sense.lastSplitScreen

    override fun set(value: Any?) {
        // A null value is accepted, and a value that is not a Boolean throws ClassCastException.
        Sense.lastSplitScreen = value as Boolean?
    }
}
