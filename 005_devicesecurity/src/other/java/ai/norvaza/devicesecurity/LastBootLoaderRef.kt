/*
 * Exposes Sense.lastBootLoader as a readable and writable property reference, so code can hold it
 * as a value.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastBootLoaderRef(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        Sense.Companion::class.java,
        "lastBootLoader",
        "getLastBootLoader()Ljava/lang/Boolean;",
        0
    ) {
    override fun get(): Any? {
        return Sense.lastBootLoader
    }

    override fun set(value: Any?) {
        // A value that is neither null nor a Boolean throws ClassCastException.
        Sense.lastBootLoader = value as Boolean?
    }
}
