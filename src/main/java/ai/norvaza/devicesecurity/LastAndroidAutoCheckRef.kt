/*
 * Property reference over Sense.lastAndroidAutoCheck: get returns the stored Boolean or null, and
 * set overwrites it.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastAndroidAutoCheckRef(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        Sense.Companion::class.java,
        "lastAndroidAutoCheck",
        "getLastAndroidAutoCheck()Ljava/lang/Boolean;",
        0
    ) {
    override fun get(): Any? {
        return Sense.lastAndroidAutoCheck
    }

    override fun set(value: Any?) {
        // Values that are neither null nor a Boolean throw ClassCastException.
        Sense.lastAndroidAutoCheck = value as Boolean?
    }
}
