/*
 * Watches device security state for an Android app by combining live system signals with one-time
 * threat scans, and reports results to two optional listeners. init stores the application
 * context, registers a broadcast receiver for Wi-Fi, airplane mode and unlock events, and
 * registers a settings observer for USB debugging. It then reports the current USB debugging and
 * airplane mode states and runs the scans once. The receiver and observer compare each reading
 * with the last stored value, so a repeated value is not reported again. stop unregisters both,
 * and a later init registers them again.
 */
package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.utils.isAppCloned
import ai.norvaza.devicesecurity.utils.unknownApps
import android.app.Activity
import android.app.AppOpsManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.WindowManager

object SenseRaspMonitor {

    /**
     * Set only by init, so calling a scan or receiving an event before init throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var appContext: Context

    /**
     * A null value means nothing has been reported yet, so the first reading always reaches the
     * listener.
     */
    private var lastUsbDebugState: Boolean? = null
    internal var lastWifiState: Boolean? = null
    internal var lastAirplaneModeState: Boolean? = null

    /**
     * Both listeners are nullable and events are dropped while they are unset, so assign them
     * before init to receive the initial reports.
     */
    var eventListener: SenseRaspEventListener? = null
    var threatListener: SenseRaspThreatListener? = null

    /**
     * Lazy with a main-looper handler, so onChange runs on the main thread and is only built on
     * first registration.
     */
    private val usbObserver by lazy {
        val handler = Handler(Looper.getMainLooper())
        object : ContentObserver(handler) {
            override fun onChange(selfChange: Boolean) {
                checkUsbDebugging()
            }
        }
    }

    /**
     * Set true only after the scans finish, so an init call made while one is already running is
     * not blocked by this flag.
     */
    private var isMonitoring = false

    private val receiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                if (intent == null) return

                when (intent.action) {

                    WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                        // A missing extra gives -1, and any state other than enabled, including
                        // enabling, counts as off.
                        val wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1)
                        val isWifiOn = wifiState == WifiManager.WIFI_STATE_ENABLED
                        // Example: two enabled broadcasts in a row report true once, and a
                        // following disabled broadcast reports false.
                        if (lastWifiState == null || lastWifiState != isWifiOn) {
                            lastWifiState = isWifiOn
                            eventListener?.onWifiChanged(isWifiOn)
                        }
                    }

                    Intent.ACTION_AIRPLANE_MODE_CHANGED -> {
                        // Reads the global setting instead of the intent extra, so the stored
                        // state follows the setting's value.
                        val airplaneModeOn = Settings.Global.getInt(
                            appContext.contentResolver,
                            Settings.Global.AIRPLANE_MODE_ON, 0
                        ) != 0
                        if (lastAirplaneModeState == null || lastAirplaneModeState != airplaneModeOn) {
                            lastAirplaneModeState = airplaneModeOn
                            eventListener?.onAirplaneModeChanged(airplaneModeOn)
                        }
                    }


                    // Re-reads the ADB setting on each unlock as well as through the observer, and
                    // unchanged values are filtered out.
                    Intent.ACTION_USER_PRESENT -> {
                        checkUsbDebugging()
                    }

                }
            }
        }
    }

    /**
     * Lazy, so it is created after init has set appContext.
     */
    val simBindingHelper by lazy { SimBindingHelper(appContext) }
    var hasSim = false



    internal fun checkUsbDebugging() {
        val isEnabled = Settings.Global.getInt(
            appContext.contentResolver,
            Settings.Global.ADB_ENABLED, 0
        ) == 1

        // Same rule as the receiver: report only on the first reading or when the value flips.
        if (lastUsbDebugState == null || lastUsbDebugState != isEnabled) {
            lastUsbDebugState = isEnabled
            eventListener?.onUsbDebuggingChanged(isEnabled)
        }
    }

    /**
     * Always reports but leaves lastAirplaneModeState null, so the first airplane broadcast after
     * init is reported even if the value is the same.
     */
    private fun notifyInitialAirplaneModeState() {
        val airplaneModeOn = Settings.Global.getInt(
            appContext.contentResolver,
            Settings.Global.AIRPLANE_MODE_ON, 0
        ) != 0

        eventListener?.onAirplaneModeChanged(airplaneModeOn)
    }


    /**
     * checkSimChange must run before checkSimState, which may overwrite the saved SIM binding that
     * checkSimChange compares against. Scans report only positive findings, always with true.
     */
    private fun runThreatScans() {
        checkSecondaryProfiles()
        checkScreenSharing()
        checkSimChange()
        checkSimState()
        checkFingerprintChange()
        detectSuspiciousApps()
        detectClonedApp()
    }

    private fun checkSecondaryProfiles() {
        try {
            // Below API 30 a secondary profile is never reported.
            val hasSecondaryProfile = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val userProfileInfo = UserProfileInfo()
                val summary = userProfileInfo.getProfileData(appContext)
                !summary.primaryProfile
            } else {
                false
            }

            // Fires only when the app runs outside the primary profile.
            if (hasSecondaryProfile) {
                threatListener?.onSecondaryProfileDetected(true)
            }
        } catch (exception: Exception) {

        }
    }

    private fun checkScreenSharing() {
        // Asks whether media projection is allowed for this app, not merely whether the service
        // exists.
        if (isScreenSharingActive(appContext)) {
            threatListener?.onScreenSharingDetected(true)
        }
    }

    /**
     * Below API 29 hasSim stays at its last value and no missing-SIM report is made.
     */
    private fun checkSimState() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // SIM binding is saved after checkSimChange has compared against the old one, so a
            // swapped SIM is reported once and then becomes the baseline.
            hasSim = simBindingHelper.getSimIdentifiers().isNotEmpty()
            if (simBindingHelper.isSimBindingAvailable()) {
                if (simBindingHelper.shouldUpdateSimBinding()) {
                    simBindingHelper.saveSimBinding()
                }
            }
            if (!hasSim) {
                threatListener?.onSimNotFound(true)
            }
        }
    }

    private fun checkSimChange() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val simChanged = simBindingHelper.hasSimChanged()
            if (simChanged) {
                threatListener?.onSimChanged(true)
            }
        }
    }

    private fun checkFingerprintChange() {
        // Below API 24 nothing is checked, and a change is reported only when a fingerprint is
        // available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val fingerprintStatus = FingerprintStatus(appContext)
            if (fingerprintStatus.isFingerprintAvailable()) {
                val hasChanged = FingerprintStatus(appContext).isFingerprintChanged()
                if (hasChanged) {
                    threatListener?.onFingerprintChanged(true)
                }
            }
        }
    }

    private fun detectSuspiciousApps() {
        val unknownAppsList = unknownApps(appContext)
        if (unknownAppsList.isNotEmpty()) {
            threatListener?.onMalwareAppsDetected(true)
        }
    }

    private fun detectClonedApp() {
        try {
            // Any non-empty result counts as cloned, and an exception counts as not cloned.
            val isCloned = isAppCloned(appContext).isNotEmpty()
            if (isCloned) {
                threatListener?.onClonedAppDetected(true)
            }
        } catch (exception: Exception) {

        }
    }


    /** Registers the broadcast receiver and the USB debugging observer, then runs the threat scans */
    fun init(context: Context) {
        if (isMonitoring) return
        // Holding the application context avoids keeping a passed Activity alive.
        appContext = context.applicationContext

        // Process-level broadcasts
        val iFilter = IntentFilter().apply {
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED)
            addAction(Intent.ACTION_USER_PRESENT)
        }

        appContext.registerReceiver(receiver, iFilter)
        /** USB debugging monitoring */
        val adbUri = Settings.Global.getUriFor(Settings.Global.ADB_ENABLED)
        appContext.contentResolver.registerContentObserver(adbUri, false, usbObserver)
        // Initial reports go out before the scans, so listeners see the current state first.
        checkUsbDebugging()
        notifyInitialAirplaneModeState()
        runThreatScans()
        isMonitoring = true
    }


    fun stop() {
        // Calling stop without a running init does nothing, so it is harmless to call twice.
        if (!isMonitoring) return

        try {
            appContext.unregisterReceiver(receiver)
        } catch (e: Exception) {
            // Already unregistered or not registered
        }

        try {
            appContext.contentResolver.unregisterContentObserver(usbObserver)
        } catch (e: Exception) {
            // Already unregistered or not registered
        }

        // Stored last states are kept, so after a new init an unchanged USB debugging value is not
        // reported again.
        isMonitoring = false
    }

    /**
     * FLAG_SECURE blocks screenshots and non-secure displays of that window, and a null activity
     * or window changes nothing.
     */
    fun preventScreenCapture(activity: Activity?) {
        activity?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    }

    fun isScreenSharingActive(context: Context): Boolean {
        val appOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val op = "android:project_media"

        return try {
            val result = appOps.unsafeCheckOpNoThrow(
                op,
                android.os.Process.myUid(),
                context.packageName
            )

            // Only MODE_ALLOWED counts, so MODE_DEFAULT, ignored or errored results return false.
            // If unsafeCheckOpNoThrow is absent at runtime, NoSuchMethodError is caught and false
            // is returned.
            result == AppOpsManager.MODE_ALLOWED
        } catch (e: Exception) {
            false
        } catch (e: NoSuchMethodError) {
            false
        }
    }

    fun hasOverlayPermission(context: Context): Boolean {
        return Settings.canDrawOverlays(context)
    }

    fun isDeviceCompromised(context: Context): Boolean {
        // True when either check passes, and the overlay check runs only if screen sharing
        // returned false.
        return isScreenSharingActive(context) || hasOverlayPermission(context)
    }
}
