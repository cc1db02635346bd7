package ai.norvaza.devicesecurity

/**
 * Receives device setting changes, one method per setting. Each call carries the new state as a
 * Boolean, so implementations need not query it again.
 */
interface SenseRaspEventListener {
    /**
     * Called when Wi-Fi state changes.
     * @param isOn true if Wi-Fi is enabled, false otherwise.
     */
    fun onWifiChanged(isOn: Boolean)

    /**
     * Called when Airplane mode state changes.
     * @param isOn true if Airplane mode is enabled, false otherwise.
     */
    fun onAirplaneModeChanged(isOn: Boolean)

    /**
     * Called when USB debugging state changes.
     * @param isEnabled true if USB debugging is enabled, false otherwise.
     */
    fun onUsbDebuggingChanged(isEnabled: Boolean)
}
