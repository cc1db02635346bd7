/*
 * Exposes Sense's stored lastBootLoader as a mutable property reference that generic code can read
 * and overwrite.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastBootLoaderRef(typeReceiver: Any?) : MutablePropertyReference0Impl(
    typeReceiver,
    Sense.Companion::class.java,
    "lastBootLoader",
    "getLastBootLoader()Ljava/lang/Boolean;",
    0
) {
    override fun get(): Any? {
        return Sense.lastBootLoader
    }

    /**
     * Null is stored as is; a non-Boolean value throws ClassCastException.
     */
    override fun set(value: Any?) {
        Sense.lastBootLoader = value as Boolean?
    }

}
