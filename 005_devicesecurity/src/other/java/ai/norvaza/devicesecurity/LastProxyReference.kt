/*
 * Wraps Sense.lastProxy in a mutable property reference so callers can read and write it through
 * get and set.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class LastProxyReference(owner: Any?) :
    MutablePropertyReference0Impl(owner, Sense.Companion::class.java, "lastProxy", "getLastProxy()Ljava/lang/Boolean;", 0) {
    override fun get(): Any? = Sense.lastProxy

    override fun set(value: Any?) {
        Sense.lastProxy = value as Boolean?
    }
}
