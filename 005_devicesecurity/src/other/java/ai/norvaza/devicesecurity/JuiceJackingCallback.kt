/*
 * Turns a juice-jacking level string into a flag: "HIGH" reports true, and any other string, such
 * as "LOW", reports false.
 */
package ai.norvaza.devicesecurity

internal val JuiceJackingCallback: (String) -> Unit = { level ->
    Sense.raspListener?.onJuiceJackingDetected(level == "HIGH")
}
