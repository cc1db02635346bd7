/*
 * Binds a mutable property reference to the shared Sense.lastBootLoader field, so get and set act
 * directly on the stored bootloader result.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastBootLoaderProperty(owner: Any?) :
    MutablePropertyReference0Impl(
        owner,
        Sense.Companion::class.java,
        "lastBootLoader",
        "getLastBootLoader()Ljava/lang/Boolean;",
        0
    ) {
    override fun get() = Sense.lastBootLoader

    override fun set(value: Any?) {
        // A null value is kept, and a value that is not a Boolean throws ClassCastException.
        Sense.lastBootLoader = value as Boolean?
    }
}
