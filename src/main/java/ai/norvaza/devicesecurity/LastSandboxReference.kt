/*
 * Lets code that takes a mutable property reference read and write Sense.lastSandbox; set casts to
 * Boolean?, so null is accepted and a non-Boolean value throws ClassCastException.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Mutable property reference to Sense.lastSandbox.
 */
class LastSandboxReference(receiver: Sense.Companion) :
    MutablePropertyReference0Impl(
        receiver,
        Sense.Companion::class.java,
        "lastSandbox",
        "getLastSandbox()Ljava/lang/Boolean;",
        0
    ) {
    override fun get(): Any? = Sense.lastSandbox
    override fun set(value: Any?) { Sense.lastSandbox = value as Boolean? }
}
