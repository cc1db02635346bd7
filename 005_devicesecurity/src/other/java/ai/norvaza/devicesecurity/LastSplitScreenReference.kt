/*
 * Presents Sense.lastSplitScreen as a mutable property reference whose get and set go straight to
 * that field.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class LastSplitScreenReference(owner: Any?) :
    MutablePropertyReference0Impl(
        owner,
        Sense.Companion::class.java,
        "lastSplitScreen",
        "getLastSplitScreen()Ljava/lang/Boolean;",
        0
    ) {
    override fun get(): Any? = Sense.lastSplitScreen

    override fun set(value: Any?) {
        // Casting to Boolean? still allows null, so this setter can clear the field.
        Sense.lastSplitScreen = value as Boolean?
    }
}
