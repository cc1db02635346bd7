/*
 * Turns detection callbacks into stored state, listener events and alerts. Each handler first
 * updates the matching Sense field, sometimes narrowing the raw flag with the constructor's ADB
 * flags or isDevMode, then hands emitIfChanged the property holding the previous value and a
 * lambda forwarding to Sense.raspListener. Last it looks up an alert config by key and, when one
 * exists, shows the alert if the threat is present or resolves its queued entry otherwise.
 */
package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.utils.isDevMode

import android.app.Activity

internal class RaspEventListener(
    private val context: Activity,
    private val isAdbEnabled: Boolean,
    private val isWirelessAdbEnabled: Boolean
) : SenseRaspEventListener {
    override fun onWifiDetected(isOn: Boolean) {
        Sense.wifiDebug = isOn
        // Sense.wifiStatus splits the state: isOn true with wifiStatus false gives insecure true
        // and secure false, while isOn false makes both false.
        Sense.inSecureWifiDebug = isOn && !Sense.wifiStatus
        Sense.secureWifiDebug = isOn && Sense.wifiStatus
        Sense.emitIfChanged(Sense.Companion::lastWifiDebug, Sense.wifiDebug) { Sense.raspListener?.onWifiDetected(it) }
        Sense.emitIfChanged(Sense.Companion::lastInSecureWifiDebug, Sense.inSecureWifiDebug) { Sense.raspListener?.onUnSecureWifiDetected(it) }
        Sense.emitIfChanged(Sense.Companion::lastSecureWifiDebug, Sense.secureWifiDebug) { Sense.raspListener?.onSecureWifiDetected(it) }
        // Without a config under a key, no alert is shown or resolved for it.
        Sense.alertConfigs["unsecure_wifi_detection"]?.let { runOnUiQueue(context, Sense.inSecureWifiDebug, it) }
        Sense.alertConfigs["secure_wifi_detection"]?.let { runOnUiQueue(context, Sense.secureWifiDebug, it) }
    }

    override fun onAirplaneModeDetected(isOn: Boolean) {
        Sense.airplaneDebug = isOn
        Sense.emitIfChanged(Sense.Companion::lastAirplaneDebug, Sense.airplaneDebug) { Sense.raspListener?.onAirplaneModeDetected(it) }
        Sense.alertConfigs["airplane_mode_detection"]?.let { runOnUiQueue(context, Sense.airplaneDebug, it) }
    }

    override fun onDeveloperModeDetected(isEnabled: Boolean) {
        // Both the callback flag and isDevMode(context) must be true for devMode to be true.
        Sense.devMode = isEnabled && isDevMode(context)
        Sense.emitIfChanged(Sense.Companion::lastDevMode, Sense.devMode) { Sense.raspListener?.onDeveloperModeDetected(it) }
        Sense.alertConfigs["developer_mode_detection"]?.let { runOnUiQueue(context, Sense.devMode, it) }
    }

    override fun onUsbDebuggingDetected(isEnabled: Boolean) {
        // isAdbEnabled is fixed at construction, so when it is false usbDebug stays false whatever
        // the callback reports.
        Sense.usbDebug = isEnabled && isAdbEnabled
        Sense.emitIfChanged(Sense.Companion::lastUsbDebug, Sense.usbDebug) { Sense.raspListener?.onUsbDebuggingDetected(it) }
        Sense.alertConfigs["usb_debugging_detection"]?.let { runOnUiQueue(context, Sense.usbDebug, it) }
    }

    override fun onWirelessDebuggingDetected(isEnabled: Boolean) {
        Sense.wirelessDebug = isEnabled && isWirelessAdbEnabled
        Sense.emitIfChanged(Sense.Companion::lastWirelessDebug, Sense.wirelessDebug) { Sense.raspListener?.onWirelessDebuggingDetected(it) }
        Sense.alertConfigs["wireless_debugging"]?.let { runOnUiQueue(context, Sense.wirelessDebug, it) }
    }

    // Shows the alert while the threat is present, otherwise resolves its queued entry.
    private fun runOnUiQueue(activity: Activity, detected: Boolean, config: RaspAlertConfig) {
        if (detected) {
            showRaspAlert(activity, config)
        } else {
            UiQueueManager.resolve(config.identifier, activity)
        }
    }
}
