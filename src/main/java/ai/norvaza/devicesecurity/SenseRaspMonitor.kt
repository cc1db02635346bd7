/*
 * Watches global device settings and system broadcasts for USB and wireless debugging, developer
 * options, Wi-Fi and airplane mode, and sends each value to eventListener only when it differs
 * from the last value sent. A content observer on three settings and a broadcast receiver both
 * lead to these checks; airplane mode shares one cache between the receiver and the polled check,
 * while Wi-Fi keeps a separate cache for each. init() must run first: it sets appContext,
 * registers the receiver and runs one round of threat scans whose results go to threatListener.
 * stop() undoes the registrations and lets init() run again.
 */
package ai.norvaza.devicesecurity

import android.app.Activity
import android.app.AppOpsManager
import android.content.BroadcastReceiver
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.view.WindowManager
import androidx.annotation.RequiresApi

class SenseRaspMonitor(private val context: Context) {
    var eventListener: SenseRaspEventListener? = null
    var threatListener: SenseRaspThreatListener? = null
    var raspListener: SenseRaspListener? = null

    private val resolver: ContentResolver = context.contentResolver
    /**
     * The handler is bound to the main looper, so checkAll() runs on the main thread; any change
     * to an observed setting re-reads all five states, and states that did not change send no
     * callback.
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            checkAll()
        }
    }
    /**
     * Set only in init(); stop() returns early until init() has set isMonitoring, and the SIM and
     * profile checks run only from init(), so these readers never see it unset.
     */
    private lateinit var appContext: Context

    /**
     * Lazy, so start(), init() and stop() all register and unregister this same receiver instance.
     */
    private val receiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                val action = intent?.action ?: return
                when (action) {
                    WifiManager.WIFI_STATE_CHANGED_ACTION -> {
                        // A missing extra gives -1, and states such as enabling also count as not
                        // enabled, so both are reported as false.
                        val state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1)
                        val enabled = state == WifiManager.WIFI_STATE_ENABLED
                        if (lastWifiState == null || lastWifiState != enabled) {
                            lastWifiState = enabled
                            eventListener?.onWifiDetected(enabled)
                        }
                    }
                    Intent.ACTION_AIRPLANE_MODE_CHANGED -> {
                        // A missing "state" extra is read as airplane mode off.
                        val isAirplaneModeOn = intent.getBooleanExtra("state", false)
                        if (lastAirplaneModeState == null || lastAirplaneModeState != isAirplaneModeOn) {
                            lastAirplaneModeState = isAirplaneModeOn
                            eventListener?.onAirplaneModeDetected(isAirplaneModeOn)
                        }

                    }

                }
            }
        }
    }

    /**
     * Set by init() and cleared by stop(); start() does not change it.
     */
    private var isMonitoring = false
    /**
     * Each cache holds the last value sent to the listener; null means nothing has been sent yet,
     * so the first check always fires.
     */
    private var lastUsbDebugState: Boolean? = null
    private var lastDevModeState: Boolean? = null
    private var lastWirelessDebugState: Boolean? = null
    private var lastWifiState: Boolean? = null
    private var lastWifiModeState: Boolean? = null
    private var lastAirplaneModeState: Boolean? = null

    private var isDeviceRootedCheck : Boolean = false




    /**
     * Each check compares against its own cache, so the order only decides the order of callbacks.
     */
    private fun checkAll() {
        checkUsbDebugging()
        checkWirelessDebugging()
        checkDevModeDebugging()
        checkWifiMode()
        checkAirplaneMode()
    }

    private fun checkUsbDebugging() {
        val isEnabled = isUsbDebuggingEnabled()
        // For example, ADB off on the first call: the cache is null, so false is sent and stored;
        // off again: no callback; switched on: true is sent.
        if (lastUsbDebugState == null || lastUsbDebugState != isEnabled) {
            lastUsbDebugState = isEnabled
            eventListener?.onUsbDebuggingDetected(isEnabled)
        }
    }

    private fun checkWirelessDebugging() {
        val isEnabled = isWirelessDebuggingEnabled()
        if (lastWirelessDebugState == null || lastWirelessDebugState != isEnabled) {
            lastWirelessDebugState = isEnabled
            eventListener?.onWirelessDebuggingDetected(isEnabled)
        }
    }

    private fun checkDevModeDebugging() {
        val isEnabled = isDeveloperOptionsEnabled()
        if (lastDevModeState == null || lastDevModeState != isEnabled) {
            lastDevModeState = isEnabled
            eventListener?.onDeveloperModeDetected(isEnabled)
        }
    }

    private fun checkWifiMode() {
        // Wi-Fi is not among the observed settings, so this value is read fresh each time
        // checkAll() runs; it uses a different cache from the Wi-Fi broadcast.
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val isEnabled: Boolean = wifiManager.isWifiEnabled
        if (lastWifiModeState == null || lastWifiModeState != isEnabled) {
            lastWifiModeState = isEnabled
            eventListener?.onWifiDetected(isEnabled)
        }
    }

    private fun checkAirplaneMode() {
        // Shadows the constructor context with the application context for this one read.
        val context = context.applicationContext
        val isAirplaneModeOn = isAirplaneModeOn(context)
        if (lastAirplaneModeState == null || lastAirplaneModeState != isAirplaneModeOn) {
            lastAirplaneModeState = isAirplaneModeOn
            eventListener?.onAirplaneModeDetected(isAirplaneModeOn)
        }
    }


    private fun isUsbDebuggingEnabled(): Boolean =
        Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0) == 1

    private fun isWirelessDebuggingEnabled(): Boolean =
        try {
            // The key is passed as a raw string; any exception while reading it is treated as
            // disabled.
            Settings.Global.getInt(resolver, "adb_wifi_enabled", 0) == 1
        } catch (e: Exception) {
            false
        }

    private fun isDeveloperOptionsEnabled(): Boolean =
        Settings.Global.getInt(resolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0) == 1

    private fun isAirplaneModeOn(context: Context): Boolean {
        return Settings.Global.getInt(
            context.contentResolver,
            Settings.Global.AIRPLANE_MODE_ON, 0
        ) == 1
    }


    /**
     * The root, Frida and emulator flags are taken but never forwarded. The SIM change is checked
     * before checkSimState() saves the current SIMs as the new baseline. Each remaining check
     * reports on every call, not only on change.
     */
    private fun runThreatScans(
        context: Context,
        maliciousApps: List<String>,
        cloneApps: List<String>,
        isDeviceRooted: Boolean,
        isFrida: Boolean,
        isEmulator: Boolean,
        isMirroring: Boolean,
        fingerprintStatus: Boolean
    ){
        checkSecondaryProfiles()
        checkScreenSharing(isMirroring)
        checkSimChange()
        checkSimState(context)
        checkFingerprintChange(fingerprintStatus)
        detectSuspiciousApps(maliciousApps)
        detectClonedApp(cloneApps)
    }
    /**
     * Built on first use from appContext, which only init() sets, so it must not be touched before
     * init().
     */
    val simBindingHelper by lazy {
        SimBindingHelper(appContext)
    }

    /**
     * Overwritten by both SIM checks on Android Q and above; below Q it stays false.
     */
    var hasSim : Boolean = false

    private fun checkSecondaryProfiles(){
        // Any exception from the profile lookup is swallowed, and then no secondary-profile
        // callback is sent for this scan.
        try {
            // Below Android R the profile is never looked up, so no secondary profile is reported.
            var primaryProfile = Build.VERSION.SDK_INT < Build.VERSION_CODES.R
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val userProfileInfo = UserProfileInfo()
                val result = userProfileInfo.getProfileData(appContext)
                primaryProfile = result.primaryProfile
            }
            if (!primaryProfile) {
                threatListener?.onSecondaryProfileDetected(true)
            }else{
                threatListener?.onSecondaryProfileDetected(false)
            }
        } catch (e: Exception) {
        }
    }

    private fun checkScreenSharing(isMirroring: Boolean){
        // The media projection service exists on every device and tells no app whether another
        // one is projecting, so the caller's screen mirroring result is reported.
        if (isMirroring) {
            threatListener?.onScreenSharingAppsDetected(true)
        } else {
            threatListener?.onScreenSharingAppsDetected(false)
        }
    }

    private fun checkSimState(context: Context) {
        // Below Android Q no SIM state is sent at all.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasSim = simBindingHelper.getSimIdentifiers().isNotEmpty()

            // Update SIM binding if needed
            if (simBindingHelper.isSimBindingAvailable() && simBindingHelper.shouldUpdateSimBinding()) {
                simBindingHelper.saveSimBinding()
            }

            // Without READ_PHONE_STATE, false is sent whether or not a SIM was found; with it, an
            // empty identifier list sends true.
            if (androidx.core.content.ContextCompat.checkSelfPermission(
                    context,
                    android.Manifest.permission.READ_PHONE_STATE
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            ){
                if (!hasSim) {
                    threatListener?.onSimNotFound(true)
                }else{
                    threatListener?.onSimNotFound(false)
                }
            }else{
                threatListener?.onSimNotFound(false)
            }
        }
    }

    private fun checkSimChange(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            hasSim = simBindingHelper.getSimIdentifiers().isNotEmpty()

            // A change counts only while a SIM is present, so removing every SIM sends false here
            // and is reported through onSimNotFound instead.
            if (simBindingHelper.hasSimChanged() && hasSim) {
                threatListener?.onSimChanged(true)
            } else {
                threatListener?.onSimChanged(false)
            }
        }
    }

    private fun checkFingerprintChange(status: Boolean) {
        if (status){
            threatListener?.onFingerprintChanged(true)
        }else{
            threatListener?.onFingerprintChanged(false)
        }
    }

    private fun detectSuspiciousApps(apps : List<String>) {
        // Only whether the list is empty is passed on; the package names themselves are not
        // forwarded.
        if (apps.isNotEmpty()){
            threatListener?.onMalwareAppsDetected(true)
        }else{
            threatListener?.onMalwareAppsDetected(false)
        }
    }

    private fun detectClonedApp(apps: List<String>) {
        try {
            if (apps.isNotEmpty()){
                threatListener?.onClonedAppsDetected(true)
            }else{
                threatListener?.onClonedAppsDetected(false)
            }
        } catch (e: Exception) {
        }
    }



    fun start() {
        // notifyForDescendants is false, so only these exact setting URIs trigger the observer.
        resolver.registerContentObserver(Settings.Global.getUriFor(Settings.Global.ADB_ENABLED), false, observer)
        resolver.registerContentObserver(Settings.Global.getUriFor(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED), false, observer)
        resolver.registerContentObserver(Settings.Global.getUriFor("adb_wifi_enabled"), false, observer)
        // Register the receiver for airplane mode changes, on the application context that stop()
        // unregisters from, so a destroyed activity leaves no receiver behind
        context.applicationContext.registerReceiver(receiver, IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED))
        // Register the receiver for Wi-Fi state changes
        context.applicationContext.registerReceiver(receiver, IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION))
        // Sends the current value of every state whose cache is still null, then only changes.
        checkAll()
    }

    fun refresh() {
        // Re-reads all states on demand; only the ones that changed since the last report fire.
        checkAll()
    }



    fun init(
        context: Context,
        maliciousApps: List<String> =emptyList(),
        cloneApps: List<String> =emptyList(),
        isDeviceRooted: Boolean? = null,
        isFrida: Boolean? = null,
        isEmulator: Boolean? = null,
        isScreenMirrored: Boolean? = null,
        fingerprintStatus: Boolean? = null,
    ) {
        // A repeated init() is ignored until stop() clears the flag, so the receiver is not
        // registered twice by init().
        if (isMonitoring) return
        appContext = context.applicationContext

        val intentFilter = IntentFilter().apply {
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
            addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED)
            addAction(Intent.ACTION_USER_PRESENT)
        }

        // RECEIVER_NOT_EXPORTED needs API 33 and keeps other apps from sending to this receiver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            appContext.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            appContext.registerReceiver(receiver, intentFilter)
        }
        runThreatScans(
            context = context,
            maliciousApps = maliciousApps,
            cloneApps = cloneApps,
            isDeviceRooted = isDeviceRooted == true,
            isFrida = isFrida == true,
            isEmulator = isEmulator == true,
            isMirroring = isScreenMirrored == true,
            fingerprintStatus = fingerprintStatus == true
        )

        isMonitoring = true
    }



    fun stop() {
        if (!isMonitoring) return
        try {
            // Any exception while unregistering is swallowed, so the observer below is still
            // removed.
            appContext.unregisterReceiver(receiver)
        } catch (_: Exception) {
        }
        resolver.unregisterContentObserver(observer)
        isMonitoring = false
    }

    fun preventScreenCapture(activity: Activity?) {
        // FLAG_SECURE is given as both value and mask, changing only that flag; a null activity or
        // window does nothing.
        activity?.window?.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
    }

    @RequiresApi(Build.VERSION_CODES.Q)
    fun isScreenSharingActive(context: Context): Boolean {
        val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager

        val mode = try {
            // The op is checked for this app's own uid and package, so the result tells whether
            // this app may project media, not whether another app is projecting; an exception
            // returns false.
            appOpsManager.unsafeCheckOpNoThrow(
                "android:project_media",
                Process.myUid(),
                context.packageName
            )
        } catch (_: Exception) {
            return false
        }

        return mode == AppOpsManager.MODE_ALLOWED
    }
    @RequiresApi(Build.VERSION_CODES.M)
    fun hasOverlayPermission(context: Context): Boolean {
        // True when this app may draw over other apps.
        return Settings.canDrawOverlays(context)
    }
    @RequiresApi(Build.VERSION_CODES.Q)
    fun isDeviceCompromised(context: Context): Boolean {
        // True if either check holds; the screen-sharing check runs first and short-circuits the
        // overlay check.
        return isScreenSharingActive(context) || hasOverlayPermission(context)
    }


}
