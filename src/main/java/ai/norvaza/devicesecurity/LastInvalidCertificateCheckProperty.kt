/*
 * Binds a mutable property reference to the shared Sense.lastInvalidCertificateCheck field, so get
 * and set act directly on the stored certificate result.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastInvalidCertificateCheckProperty(owner: Any?) :
    MutablePropertyReference0Impl(
        owner,
        Sense.Companion::class.java,
        "lastInvalidCertificateCheck",
        "getLastInvalidCertificateCheck()Ljava/lang/Boolean;",
        0
    ) {
    override fun get() = Sense.lastInvalidCertificateCheck

    override fun set(value: Any?) {
        // A null value is accepted, and a value that is not a Boolean throws ClassCastException.
        Sense.lastInvalidCertificateCheck = value as Boolean?
    }
}
