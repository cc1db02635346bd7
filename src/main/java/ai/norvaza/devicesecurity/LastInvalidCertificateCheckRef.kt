/*
 * Exposes Sense's stored lastInvalidCertificateCheck as a mutable property reference that generic
 * code can read and overwrite.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class LastInvalidCertificateCheckRef(typeReceiver: Any?) : MutablePropertyReference0Impl(
    typeReceiver,
    Sense.Companion::class.java,
    "lastInvalidCertificateCheck",
    "getLastInvalidCertificateCheck()Ljava/lang/Boolean;",
    0
) {
    override fun get(): Any? {
        return Sense.lastInvalidCertificateCheck
    }

    /**
     * Null is accepted and clears the stored result; a non-Boolean value throws
     * ClassCastException.
     */
    override fun set(value: Any?) {
        Sense.lastInvalidCertificateCheck = value as Boolean?
    }

}
