/*
 * Binds a mutable property reference to the shared Sense.lastMock field, so get and set act
 * directly on the stored mock-location result.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastMockProperty(owner: Any?) :
    MutablePropertyReference0Impl(
        owner,
        Sense.Companion::class.java,
        "lastMock",
        "getLastMock()Ljava/lang/Boolean;",
        0
    ) {
    override fun get() = Sense.lastMock

    override fun set(value: Any?) {
        // A null value is kept, and a value that is not a Boolean throws ClassCastException.
        Sense.lastMock = value as Boolean?
    }
}
