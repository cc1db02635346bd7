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
    fun onWifiDetected(isOn: Boolean)

    /**
     * Called when Airplane mode state changes.
     * @param isOn true if Airplane mode is enabled, false otherwise.
     */
    fun onAirplaneModeDetected(isOn: Boolean)

    /**
     * Called when developer options are turned on or off.
     * @param isEnabled true if developer options are enabled, false otherwise.
     */
    fun onDeveloperModeDetected(isEnabled: Boolean)

    /**
     * Called when USB debugging state changes.
     * @param isEnabled true if USB debugging is enabled, false otherwise.
     */
    fun onUsbDebuggingDetected(isEnabled: Boolean)

    /**
     * Called when wireless debugging state changes.
     * @param isEnabled true if wireless debugging is enabled, false otherwise.
     */
    fun onWirelessDebuggingDetected(isEnabled: Boolean)
}
