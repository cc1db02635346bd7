/*
 * Polls displays until cancelled, adding SenseSecureScreenManager's default overlay while a
 * non-default display exists and screenshot blocking is not disabled.
 */
package ai.norvaza.devicesecurity.core

import android.app.Activity
import android.view.Display
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext

/**
 * Kotlin coroutine that monitors external displays
 */
internal suspend fun CoroutineScope.monitorSecureScreens(activity: Activity) {
    while (isActive) {
        // checkDisplays runs on the IO dispatcher, off the caller's thread.
        val hasExternalDisplay = withContext(Dispatchers.IO) {
            checkDisplays(activity)
        }

        val displays = SenseSecureScreenManager.displayManager.displays.filter { it.displayId != Display.DEFAULT_DISPLAY }

        // addOverlay is called again on every two-second pass while all three conditions hold.
        if (hasExternalDisplay && displays.isNotEmpty() && !SenseSecureScreenManager.screenshotBlockDisabled) {
            SenseSecureScreenManager.addOverlay(activity, SenseSecureScreenManager.defaultConfig)
        }

        // Check every 2 seconds
        delay(2000L)
    }
}
