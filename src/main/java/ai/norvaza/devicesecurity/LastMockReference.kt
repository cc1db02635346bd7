/*
 * Presents Sense.lastMock as a mutable property reference whose get and set read and write that
 * field.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class LastMockReference(owner: Any?) :
    MutablePropertyReference0Impl(owner, Sense.Companion::class.java, "lastMock", "getLastMock()Ljava/lang/Boolean;", 0) {
    override fun get(): Any? = Sense.lastMock

    override fun set(value: Any?) {
        Sense.lastMock = value as Boolean?
    }
}
