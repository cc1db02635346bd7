/*
 * Presents Sense.lastAndroidAutoCheck as a mutable property reference; get reads the field and set
 * writes it.
 */
package ai.norvaza.devicesecurity

import kotlin.jvm.internal.MutablePropertyReference0Impl

private class LastAndroidAutoCheckReference(owner: Any?) :
    MutablePropertyReference0Impl(
        owner,
        Sense.Companion::class.java,
        "lastAndroidAutoCheck",
        "getLastAndroidAutoCheck()Ljava/lang/Boolean;",
        0
    ) {
    override fun get(): Any? = Sense.lastAndroidAutoCheck

    override fun set(value: Any?) {
        // Null is accepted and stored; other non-Boolean values fail the cast.
        Sense.lastAndroidAutoCheck = value as Boolean?
    }
}
