/*
 * Exposes Sense's lastisActiveOnCall as a mutable property reference, which ActiveOnCallUpdater
 * passes to emitIfChanged together with the new call state.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastIsActiveOnCallRef(typeReceiver: Any?) : MutablePropertyReference0Impl(
    typeReceiver,
    Sense.Companion::class.java,
    "lastisActiveOnCall",
    "getLastisActiveOnCall()Ljava/lang/Boolean;",
    0
) {
    override fun get(): Any? {
        return Sense.lastisActiveOnCall
    }

    /**
     * Null is accepted; a non-Boolean value throws ClassCastException.
     */
    override fun set(value: Any?) {
        Sense.lastisActiveOnCall = value as Boolean?
    }

}
