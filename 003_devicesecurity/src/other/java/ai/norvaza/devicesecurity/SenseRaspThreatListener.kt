/*
 * Receives threat findings from the monitor's one-time scans, each callback being invoked only
 * with true.
 */
package ai.norvaza.devicesecurity

interface SenseRaspThreatListener {
    fun onSecondaryProfileDetected(isOn: Boolean)
    fun onScreenSharingDetected(isOn: Boolean)
    fun onSimNotFound(isOn: Boolean)
    fun onFingerprintChanged(isOn: Boolean)
    fun onMalwareAppsDetected(isOn: Boolean)
    fun onClonedAppDetected(isOn: Boolean)
    fun onSimChanged(isOn: Boolean)
}
