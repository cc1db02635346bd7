/*
 * Reports juice jacking to raspListener, flagging true only for severity exactly "HIGH".
 */
package ai.norvaza.devicesecurity

object JuiceJackingCallback : (String) -> Unit {
    override fun invoke(severity: String) {
        Sense.raspListener?.onJuiceJackingDetected(severity == "HIGH")
    }
}
