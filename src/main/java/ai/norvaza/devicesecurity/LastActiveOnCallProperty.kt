/*
 * Binds a mutable property reference to Sense.lastisActiveOnCall; ActiveCallCallback gives one to
 * Sense.emitIfChanged to hold the previous call state.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastActiveOnCallProperty(owner: Any?) :
    MutablePropertyReference0Impl(
        owner,
        Sense.Companion::class.java,
        "lastisActiveOnCall",
        "getLastisActiveOnCall()Ljava/lang/Boolean;",
        0
    ) {
    override fun get() = Sense.lastisActiveOnCall

    override fun set(value: Any?) {
        // A null value is stored as is, and a value that is not a Boolean throws
        // ClassCastException.
        Sense.lastisActiveOnCall = value as Boolean?
    }
}
