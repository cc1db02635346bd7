/*
 * Exposes Sense.lastProxy as a mutable property reference: get reads the field, and set writes it
 * after casting to Boolean?, which throws ClassCastException for any other non-null value.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

/**
 * Mutable property reference to Sense.lastProxy.
 */
class LastProxyReference(receiver: Sense.Companion) :
    MutablePropertyReference0Impl(
        receiver,
        Sense.Companion::class.java,
        "lastProxy",
        "getLastProxy()Ljava/lang/Boolean;",
        0
    ) {
    override fun get(): Any? = Sense.lastProxy
    override fun set(value: Any?) { Sense.lastProxy = value as Boolean? }
}
