/*
 * Mutable property reference to Sense.lastisActiveOnCall, the stored value that ActiveCallUpdater
 * passes to Sense.emitIfChanged.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastActiveOnCallRef(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        Sense.Companion::class.java,
        "lastisActiveOnCall",
        "getLastisActiveOnCall()Ljava/lang/Boolean;",
        0
    ) {
    override fun get(): Any? {
        return Sense.lastisActiveOnCall
    }

    override fun set(value: Any?) {
        // Null passes the cast, but any other non-Boolean value throws.
        Sense.lastisActiveOnCall = value as Boolean?
    }
}
