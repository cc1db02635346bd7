package ai.norvaza.devicesecurity.utils

import ai.norvaza.devicesecurity.AndroidAutoNotifier
import ai.norvaza.devicesecurity.Constants
import ai.norvaza.devicesecurity.Sense
import ai.norvaza.devicesecurity.StateKey
import android.app.UiModeManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Broadcast receiver for Android Auto connection events
 * Handles system broadcasts related to car mode changes
 */
class AndroidAutoReceiver : BroadcastReceiver() {
    
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            UiModeManager.ACTION_ENTER_CAR_MODE -> {
                onAndroidAutoConnected(context)
            }
            
            UiModeManager.ACTION_EXIT_CAR_MODE -> {
                onAndroidAutoDisconnected(context)
            }
            
            // Configuration changes carry no car-mode flag, so the current mode is queried and
            // mapped to connect or disconnect.
            Intent.ACTION_CONFIGURATION_CHANGED -> {
                // Check if configuration change resulted in car mode
                checkCarMode(context)
            }
        }
    }
    
    /**
     * Called when Android Auto is connected
     */
    private fun onAndroidAutoConnected(context: Context) = report(context, true)
    
    /**
     * Called when Android Auto is disconnected
     */
    private fun onAndroidAutoDisconnected(context: Context) = report(context, false)

    /**
     * Stores the new state where the start's detector result lives and reports it on change, to the
     * host's listener or else through the fallback alert.
     */
    private fun report(context: Context, connected: Boolean) {
        val info = AndroidAutoDetector(context).getDetailedInfo()
        Sense.androidAutoDetector = mapOf("connected" to connected, "type" to info.connectionType)
        Sense.emitIfChanged(StateKey.AndroidAutoDetector, connected) {
            if (Sense.raspListener != null) AndroidAutoNotifier(it)
            else Sense.instance?.onFallbackWithSettings(Constants.ANDROID_AUTO_DETECTED, it)
        }
    }
    
    /**
     * Check current car mode status
     */
    private fun checkCarMode(context: Context) {
        // A new detector is built per broadcast from the receiving context, so no state carries
        // over between broadcasts.
        val detector = AndroidAutoDetector(context)
        val isInCarMode = detector.isCarModeActive()
        
        // A configuration change fires one of the two handlers even when car mode did not change,
        // so handlers may see repeated calls.
        if (isInCarMode) {
            onAndroidAutoConnected(context)
        } else {
            onAndroidAutoDisconnected(context)
        }
    }
}
