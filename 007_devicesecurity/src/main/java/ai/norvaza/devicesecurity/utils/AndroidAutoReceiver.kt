package ai.norvaza.devicesecurity.utils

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
    private fun onAndroidAutoConnected(context: Context) {
    }
    
    /**
     * Called when Android Auto is disconnected
     */
    private fun onAndroidAutoDisconnected(context: Context) {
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
