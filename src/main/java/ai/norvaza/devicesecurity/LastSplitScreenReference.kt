/*
 * Wraps Sense.lastSplitScreen as a mutable property reference whose get returns the field directly
 * and whose set stores the value cast to Boolean?, throwing ClassCastException otherwise.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Mutable property reference to Sense.lastSplitScreen.
 */
class LastSplitScreenReference(receiver: Sense.Companion) :
    MutablePropertyReference0Impl(
        receiver,
        Sense.Companion::class.java,
        "lastSplitScreen",
        "getLastSplitScreen()Ljava/lang/Boolean;",
        0
    ) {
    override fun get(): Any? = Sense.lastSplitScreen
    override fun set(value: Any?) { Sense.lastSplitScreen = value as Boolean? }
}
