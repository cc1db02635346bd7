/*
 * Wraps Sense.lastSandbox as a mutable no-argument property reference whose get and set read and
 * write that stored Boolean, which may be null.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastSandboxProperty(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        Sense.Companion::class.java,
        "lastSandbox",
        "getLastSandbox()Ljava/lang/Boolean;",
        0
    ) {
    override fun get(): Any? = Sense.lastSandbox

    override fun set(value: Any?) {
        Sense.lastSandbox = value as Boolean?
    }
}
