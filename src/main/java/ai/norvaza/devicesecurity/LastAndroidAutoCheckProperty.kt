/*
 * Binds a mutable property reference to the shared Sense.lastAndroidAutoCheck field, so get and
 * set act directly on the stored Android Auto result.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastAndroidAutoCheckProperty(owner: Any?) :
    MutablePropertyReference0Impl(
        owner,
        Sense.Companion::class.java,
        "lastAndroidAutoCheck",
        "getLastAndroidAutoCheck()Ljava/lang/Boolean;",
        0
    ) {
    override fun get() = Sense.lastAndroidAutoCheck

    override fun set(value: Any?) {
        // A null value is kept, and a value that is not a Boolean throws ClassCastException.
        Sense.lastAndroidAutoCheck = value as Boolean?
    }
}
