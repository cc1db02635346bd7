/*
 * Callback interface for threat checks; each method receives isOn for the condition its name
 * gives.
 */
package ai.norvaza.devicesecurity

interface SenseRaspThreatListener {
    fun onSecondaryProfileDetected(isOn: Boolean)

    fun onScreenSharingAppsDetected(isOn: Boolean)

    fun onSimNotFound(isOn: Boolean)

    fun onFingerprintChanged(isOn: Boolean)

    fun onMalwareAppsDetected(isOn: Boolean)

    fun onClonedAppsDetected(isOn: Boolean)

    fun onSimChanged(isOn: Boolean)
}
