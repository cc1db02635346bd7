/*
 * Wraps Sense.lastInvalidCertificateCheck in a mutable property reference: get returns the current
 * value, which may be null, and set replaces it.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastInvalidCertificateCheckRef(receiver: Any?) :
    MutablePropertyReference0Impl(
        receiver,
        Sense.Companion::class.java,
        "lastInvalidCertificateCheck",
        "getLastInvalidCertificateCheck()Ljava/lang/Boolean;",
        0
    ) {
    override fun get(): Any? {
        return Sense.lastInvalidCertificateCheck
    }

    override fun set(value: Any?) {
        // The cast lets null through but rejects other types.
        Sense.lastInvalidCertificateCheck = value as Boolean?
    }
}
