/*
 * Presents Sense.lastSandbox as a mutable property reference backed directly by that field.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class LastSandboxReference(owner: Any?) :
    MutablePropertyReference0Impl(
        owner,
        Sense.Companion::class.java,
        "lastSandbox",
        "getLastSandbox()Ljava/lang/Boolean;",
        0
    ) {
    override fun get(): Any? = Sense.lastSandbox

    override fun set(value: Any?) {
        // Null passes the cast and clears the stored value; any other non-Boolean throws
        // ClassCastException.
        Sense.lastSandbox = value as Boolean?
    }
}
