/*
 * Reports true to Sense.raspListener only when the severity is exactly "HIGH", so "high" or "LOW"
 * report false.
 */
package ai.norvaza.devicesecurity

internal object JuiceJackingNotifier : Function1<String, Unit> {
    override fun invoke(severity: String) {
        Sense.raspListener?.onJuiceJackingDetected(severity == "HIGH")
    }
}
