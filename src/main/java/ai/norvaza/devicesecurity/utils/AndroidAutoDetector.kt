/*
 * Tells whether the device is in car mode by querying the UI mode service and the resource
 * configuration, with each check turning any exception into false. isConnectedToAndroidAuto and
 * getDetailedInfo both OR the car-mode and projection checks, and getDetailedInfo also adds a
 * label and a package-install flag. The class holds only the Context, so every call queries the
 * system again.
 */
package ai.norvaza.devicesecurity.utils

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.os.Build

class AndroidAutoDetector(private val context: Context) {
    
    data class AndroidAutoInfo(
        val isConnected: Boolean,
        val isCarMode: Boolean,
        val isAndroidAutoInstalled: Boolean,
        val isProjectionActive: Boolean,
        val connectionType: String
    )
    
    /**
     * The answer is car mode OR projection, and before Q projection always counts as false.
     */
    fun isConnectedToAndroidAuto(): Boolean {
        val isCarMode = isCarModeActive()
        val isAndroidAutoInstalled = isAndroidAutoInstalled()
        val isProjectionActive = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isProjectionActive()
        } else {
            false
        }
        val isCarConfig = isCarConfiguration()
        
        // For Android Auto to be connected, we need:
        // 1. Car mode active (most reliable indicator)
        // 2. OR projection active (for wireless Android Auto)
        // We don't require Android Auto app to be installed for detection
        return isCarMode || isProjectionActive
    }
    
    fun isCarModeActive(): Boolean {
        return try {
            // The typed getSystemService overload starts at M, so older releases look the service
            // up by name and cast it, which gives null if the cast fails.
            val uiModeManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                context.getSystemService(UiModeManager::class.java)
            } else {
                @Suppress("DEPRECATION")
                context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
            }
            
            // Check if device is in car mode
            val currentModeType = uiModeManager?.currentModeType
            // A null manager makes this comparison false, so a missing service reads as not in car
            // mode.
            currentModeType == Configuration.UI_MODE_TYPE_CAR
        } catch (e: Exception) {
            false
        }
    }
    
    fun isAndroidAutoInstalled(): Boolean {
        val androidAutoPackages = listOf(
            "com.google.android.projection.gearhead", // Android Auto app
            "com.google.android.apps.automotive.inputmethod" // Android Auto input method
        )
        
        val packageManager = context.packageManager
        
        // any stops at the first package found, and getPackageInfo throws NameNotFoundException
        // for an absent package, which becomes false here.
        return androidAutoPackages.any { packageName ->
            try {
                packageManager.getPackageInfo(packageName, 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
        }
    }
    
    fun isProjectionActive(): Boolean {
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
                uiModeManager?.nightMode
                uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_CAR
            } else {
                false
            }
        } catch (e: Exception) {
            false
        }
    }
    
    fun isCarConfiguration(): Boolean {
        return try {
            val configuration = context.resources.configuration
            // The mask keeps only the UI mode type bits and drops the night-mode bits, so a car
            // configuration matches in both day and night.
            configuration.uiMode and Configuration.UI_MODE_TYPE_MASK == Configuration.UI_MODE_TYPE_CAR
        } catch (e: Exception) {
            false
        }
    }
    
    fun getDetailedInfo(): AndroidAutoInfo {
        val isCarMode = isCarModeActive()
        val isInstalled = isAndroidAutoInstalled()
        val isProjection = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            isProjectionActive()
        } else {
            false
        }
        
        // Both checks true gives "Wireless Android Auto", car mode alone gives "Wired Android
        // Auto", and car mode false gives "Not Connected".
        val connectionType = when {
            isCarMode && isProjection -> "Wireless Android Auto"
            isCarMode -> "Wired Android Auto"
            else -> "Not Connected"
        }
        
        // isConnected uses the same OR as isConnectedToAndroidAuto, so both methods agree for one
        // system state.
        return AndroidAutoInfo(
            isConnected = isCarMode || isProjection,
            isCarMode = isCarMode,
            isAndroidAutoInstalled = isInstalled,
            isProjectionActive = isProjection,
            connectionType = connectionType
        )
    }
}
