/*
 * Binds a mutable property reference to the shared Sense.lastSandbox field, so get and set act
 * directly on that field.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastSandboxProperty(owner: Any?) :
    MutablePropertyReference0Impl(
        owner,
        Sense.Companion::class.java,
        "lastSandbox",
        "getLastSandbox()Ljava/lang/Boolean;",
        0
    ) {
    override fun get() = Sense.lastSandbox

    override fun set(value: Any?) {
        // A null value is kept, and a value that is not a Boolean throws ClassCastException.
        Sense.lastSandbox = value as Boolean?
    }
}
