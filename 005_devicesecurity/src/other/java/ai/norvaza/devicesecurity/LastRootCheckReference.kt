/*
 * Presents Sense.lastRootCheck as a mutable property reference; get returns the field and set
 * stores the given value in it.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class LastRootCheckReference(owner: Any?) :
    MutablePropertyReference0Impl(owner, Sense.Companion::class.java, "lastRootCheck", "getLastRootCheck()Ljava/lang/Boolean;", 0) {
    override fun get(): Any? = Sense.lastRootCheck

    override fun set(value: Any?) {
        Sense.lastRootCheck = value as Boolean?
    }
}
