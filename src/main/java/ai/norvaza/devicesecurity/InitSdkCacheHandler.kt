/*
 * Applies a fetched SDK cache to the running app. It saves the alert and container settings for
 * offline use and turns each alert configuration into a RaspAlertConfig. When the matching
 * detection flag in Sense's shared companion state is true, it shows that alert at once. It then
 * enables screenshot blocking if asked, attaches event and threat listeners to the monitor, and
 * reports the cached detection states to one of two places: the activity, when it implements
 * SenseRaspListener, or Sense's fallback handlers. Last, it initializes and starts the monitor
 * with those cached flags and calls UiQueueManager.checkAndStart when an alert is flagged as
 * showing.
 */
package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.Sense.Companion.alertConfigs
import ai.norvaza.devicesecurity.Sense.Companion.androidAutoDetector
import ai.norvaza.devicesecurity.Sense.Companion.clonedApps
import ai.norvaza.devicesecurity.Sense.Companion.emitIfChanged
import ai.norvaza.devicesecurity.Sense.Companion.isActiveOnCall
import ai.norvaza.devicesecurity.Sense.Companion.isBootLoaderUnlocked
import ai.norvaza.devicesecurity.Sense.Companion.isDeviceRootedCheck
import ai.norvaza.devicesecurity.Sense.Companion.isEmulator
import ai.norvaza.devicesecurity.Sense.Companion.isFridaCheck
import ai.norvaza.devicesecurity.Sense.Companion.isSandboxEnvironment
import ai.norvaza.devicesecurity.Sense.Companion.isScreenMirrored
import ai.norvaza.devicesecurity.Sense.Companion.isSpoofed
import ai.norvaza.devicesecurity.Sense.Companion.isSystemProxy
import ai.norvaza.devicesecurity.Sense.Companion.isSystemVpn
import ai.norvaza.devicesecurity.Sense.Companion.juiceJackingDetection
import ai.norvaza.devicesecurity.Sense.Companion.maliciousApps
import ai.norvaza.devicesecurity.Sense.Companion.privateDns
import ai.norvaza.devicesecurity.Sense.Companion.raspListener
import ai.norvaza.devicesecurity.Sense.Companion.splitScreen
import ai.norvaza.devicesecurity.Sense.Companion.timezoneConfig
import ai.norvaza.devicesecurity.Sense.Companion.userCas
import ai.norvaza.devicesecurity.core.SecureScreenManager
import ai.norvaza.devicesecurity.utils.buildVariant
import ai.norvaza.devicesecurity.utils.isFridaDetected
import ai.norvaza.devicesecurity.utils.registerCallListener
import ai.norvaza.devicesecurity.utils.saveJson
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlin.jvm.internal.Ref
import org.json.JSONArray

/**
 * Handles the initialization of SDK cache data and sets up threat monitoring and security alerts.
 *
 * @param activity The current activity context
 * @param monitor The RASP monitor instance
 * @param fingerprintStatus Pre-checked fingerprint support status
 * @param isAdbEnabled Current ADB state
 * @param isWirelessAdbEnabled Current Wi-Fi ADB state
 * @param hasSim Reference to SIM card presence status
 * @param primaryProfile Primary user profile status
 */
internal class InitSdkCacheHandler(
    private val activity: Activity,
    private val monitor: SenseRaspMonitor,
    private val fingerprintStatus: Boolean?,
    private val isAdbEnabled: Boolean,
    private val isWirelessAdbEnabled: Boolean,
    private val hasSim: Ref.BooleanRef,
    private val primaryProfile: Boolean
) : (FetchApiCacheModel) -> Unit {
    /**
     * Every step reads and writes Sense companion state, so the alerts shown and the states
     * reported reflect whatever those shared flags hold at the moment of the call.
     */
    override fun invoke(data: FetchApiCacheModel) {
        val containerSettings = data.containerSettings
        // Without a live Sense instance or its init data, the handler returns before anything is
        // saved, shown, registered or started, so the monitor is not started by this call.
        val sense = Sense.instance ?: return
        val initData = sense.initData ?: return

        // Save and process the custom alerts configuration
        data.customAlerts?.takeIf { it.length() > 0 }?.let { alertsConfigurations ->
            // Save the notifications configuration JSON file
            saveJson(activity, "sense_sdk_offline_alerts.json", alertsConfigurations.toString())

            // getJSONObject and getString("identifier") throw JSONException for a non-object entry
            // or a missing identifier. That ends the whole call, so later alerts, the listeners
            // and the monitor start are skipped.
            for (i in 0 until alertsConfigurations.length()) {
                val config = alertsConfigurations.getJSONObject(i)
                val categoryId = config.optString("category_id", "")
                val alertIdentifier = config.getString("identifier")
                // optString returns an empty string for a missing key, so "No Label" applies only
                // when the whole label object is absent; a label object without a name yields an
                // empty heading. The same holds for the colour and description defaults below.
                val alertLabel = config.optJSONObject("label")?.optString("name")
                    ?: "No Label"
                val alertLabelColor = config.optJSONObject("label")?.optString("color")
                    ?: "#fff"
                val alertDescription =
                    config.optJSONObject("description")?.optString("name")
                        ?: "No Label"
                val alertDescriptionColor =
                    config.optJSONObject("description")?.optString("color")
                        ?: "#fff"
                // Container values are the same for every alert. The defaults apply only when
                // containerSettings itself is null, since a present object with a missing key
                // gives an empty string, or false for overlay_skip_alert.
                val bottomSheetShow =
                    containerSettings?.optString("show_view") ?: "bottom"
                val containerBgColor =
                    containerSettings?.optString("bg_color") ?: "#FFFFFF"
                val containerBorderRadius =
                    containerSettings?.optString("radious") ?: "0"
                val containerPadding =
                    containerSettings?.optString("padding") ?: "0"
                val containerSpacingBetweenLabel =
                    containerSettings?.optString("spacing") ?: "0"
                val containerBtnBeforeSkip =
                    containerSettings?.optBoolean("overlay_skip_alert") ?: false

                // A missing button array becomes an empty JSONArray, so every alert config carries
                // a non-null buttons list.
                val alertButtons = config.optJSONArray("button") ?: JSONArray()
                val logoCode = config.optString("logo") ?: ""

                val alertConfig = RaspAlertConfig(
                    identifier = alertIdentifier,
                    buttons = alertButtons,
                    headingLabel = alertLabel,
                    headingColor = alertLabelColor,
                    contentLabel = alertDescription,
                    contentColor = alertDescriptionColor,
                    showView = bottomSheetShow,
                    bgColor = containerBgColor,
                    borderRadius = containerBorderRadius,
                    padding = containerPadding,
                    spacing = containerSpacingBetweenLabel,
                    overlaySkip = containerBtnBeforeSkip,
                    containerIcon = logoCode
                )

                // Save the offline container settings for offline mode
                containerSettings?.let {
                    // This sits inside the loop, so the container file is saved only when there is
                    // at least one alert, with the same content on every pass.
                    saveJson(
                        activity,
                        "sense_sdk_offline_containers.json",
                        it.toString()
                    )
                }

                // The config is stored before the condition is checked, so every alert, shown or
                // not, is registered under its identifier; a repeated identifier replaces the
                // earlier entry.
                alertConfigs[alertIdentifier] = alertConfig
                // The result decides whether the generic alert UI is shown now: true only when the
                // identifier's cached detection holds. Branches that show their own screen or
                // store a config return false, and unknown identifiers are ignored.
                val condition = when (alertIdentifier) {
                    "suspect_apps" -> {
                        // Package names come from the shared suspectAppsList, and the app-list
                        // alert is shown only when that list has entries.
                        val packageNames = parseSuspectedApps(suspectAppsList.toString())
                        // Within this branch this local config shadows the JSON config object; it
                        // carries the same values as alertConfig.
                        val config = RaspAlertConfig(
                            alertIdentifier,
                            alertButtons,
                            alertLabel,
                            alertLabelColor,
                            alertDescription,
                            alertDescriptionColor,
                            bottomSheetShow,
                            containerBgColor,
                            containerBorderRadius,
                            containerPadding,
                            containerSpacingBetweenLabel,
                            containerBtnBeforeSkip,
                            logoCode
                        )
                        if (suspectAppsList.length() > 0) {
                            showRaspAlertScreenSharingApps(activity, packageNames, config)
                        }
                        false
                    }

                    "rooted_detection" -> isDeviceRootedCheck
                    "debug_mode_detection" -> buildVariant()
                    "emulator_detection" -> isEmulator
                    "frida_detection" -> isFridaDetected()
                    "unlocked_bootloader_detection" -> isBootLoaderUnlocked
                    "incompatible_device" -> {
                        // Here config is the alert's JSON object. Example: RELEASE "12" with
                        // version "13.1" compares 12 < 13 and marks the device incompatible, while
                        // RELEASE "14" or an empty version gives false.
                        val version = config.optString("version") ?: ""
                        val hasMinimumVersion = version.isNotEmpty()
                        // Only the major releases count, so "13.1" becomes 13 on either side; a
                        // non-numeric release or version marks nothing incompatible.
                        val currentVersion =
                            Build.VERSION.RELEASE.substringBefore(".").toIntOrNull()
                        val minimumVersion = version.substringBefore(".").toIntOrNull()
                        val isIncompatible = hasMinimumVersion && currentVersion != null &&
                            minimumVersion != null && currentVersion < minimumVersion
                        isIncompatible
                    }

                    "juice_jacking_detection" -> juiceJackingDetection?.equals("HIGH") == true
                    "split_screen_detection" -> splitScreen
                    "user_ca_certificate" -> userCas
                    "sandbox_environment_detection" -> isSandboxEnvironment
                    "private_dns_detection" -> privateDns
                    "system_vpn_detection" -> isSystemVpn
                    "system_proxy_detection" -> isSystemProxy
                    "mock_location_detection" -> isSpoofed
                    "timezone_spoofing_detection" -> {
                        // The timezone alert is not shown here. Its config is kept in the shared
                        // timezoneConfig and the branch returns false.
                        timezoneConfig = RaspAlertConfig(
                            alertIdentifier, alertButtons,
                            alertLabel, alertLabelColor,
                            alertDescription, alertDescriptionColor,
                            bottomSheetShow, containerBgColor,
                            containerBorderRadius, containerPadding,
                            containerSpacingBetweenLabel, containerBtnBeforeSkip,
                            logoCode
                        )
                        false
                    }

                    "android_auto_detection" -> {
                        // A missing "connected" entry or a non-Boolean value counts as not
                        // connected.
                        androidAutoDetector["connected"] as? Boolean ?: false
                    }

                    "active_call_detection" -> isActiveOnCall

                    "installed_apps_found_detection" -> {
                        // Packages are looked up by the alert's category_id. An empty category, or
                        // no packages for it, shows nothing, and in every case the generic UI is
                        // skipped.
                        if (categoryId.isNotEmpty()) {
                            val detectedPackages = data.installedAppsByCategory[categoryId]
                            if (!detectedPackages.isNullOrEmpty()) {
                                showRaspAlertScreenSharingApps(
                                    activity,
                                    detectedPackages,
                                    RaspAlertConfig(
                                        alertIdentifier,
                                        alertButtons,
                                        alertLabel,
                                        alertLabelColor,
                                        alertDescription,
                                        alertDescriptionColor,
                                        bottomSheetShow,
                                        containerBgColor,
                                        containerBorderRadius,
                                        containerPadding,
                                        containerSpacingBetweenLabel,
                                        containerBtnBeforeSkip,
                                        logoCode
                                    )
                                )
                            }
                        }
                        false
                    }

                    else -> false
                }
                // The same values held in alertConfig are passed one by one to the generic alert
                // UI.
                if (condition) {
                    handleButtonsAndShowUI(
                        activity,
                        alertIdentifier,
                        logoCode,
                        alertButtons,
                        alertLabel,
                        alertLabelColor,
                        alertDescription,
                        alertDescriptionColor,
                        bottomSheetShow,
                        containerBgColor,
                        containerBorderRadius,
                        containerPadding,
                        containerSpacingBetweenLabel,
                        containerBtnBeforeSkip
                    )
                }
            }
        }
        // Blocking is requested when the optional "screenshot_block" entry is the Boolean true (a
        // string "true" does not count) or when the cache enables it. Below API 29 (Q) nothing is
        // installed either way.
        if (initData.optional?.get("screenshot_block") as? Boolean == true || data.isScreenShotEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                SecureScreenManager.install(activity)
                monitor.preventScreenCapture(activity)
            }
        }
        // New listeners are built on each call and replace any set before; both are assigned ahead
        // of monitor.init and start at the end.
        monitor.eventListener = RaspEventListener(activity, isAdbEnabled, isWirelessAdbEnabled)
        monitor.threatListener = (
            ThreatListener(
                hasSim,
                activity,
                primaryProfile,
                fingerprintStatus
            )
        )
        // An activity that implements SenseRaspListener becomes the shared raspListener and
        // receives each state through its own callbacks. For any other activity, the same states
        // are routed to Sense's fallback handlers in the else branch.
        val listener = activity
        if (listener is SenseRaspListener) {
            raspListener = listener
            // Each state goes to emitIfChanged with its StateKey, the cached value and the
            // callback that receives it.
            emitIfChanged(
                StateKey.SpoofedLocation,
                isSpoofed,
                listener::onMockLocationDetected
            )
            emitIfChanged(
                StateKey.Unlocked,
                isBootLoaderUnlocked,
                listener::onBootLoaderUnlockedDetected
            )
            // Juice jacking passes the risk-level string rather than a Boolean, and it is handled
            // by JuiceJackingCallback instead of a listener method.
            emitIfChanged(
                StateKey.JuiceJacking,
                juiceJackingDetection,
                JuiceJackingCallback
            )
            emitIfChanged(
                StateKey.SystemVpnDetection,
                isSystemVpn,
                listener::onSystemVpnDetected
            )
            emitIfChanged(
                StateKey.SystemProxyDetection,
                isSystemProxy,
                listener::onSystemProxyDetected
            )
            emitIfChanged(
                StateKey.SplitScreenDetected,
                splitScreen,
                listener::onSplitScreenDetected
            )
            emitIfChanged(
                StateKey.IsSandboxEnvironmentDetection,
                isSandboxEnvironment,
                listener::onSandboxEnvironmentDetected
            )
            emitIfChanged(
                StateKey.PrivateDnsDetection,
                privateDns,
                listener::onPrivateDnsDetected
            )
            emitIfChanged(
                StateKey.IsRooted,
                isDeviceRootedCheck,
                listener::onRootDetected
            )
            // The listener gets the cached isFridaCheck, while the alert loop calls
            // isFridaDetected() afresh.
            emitIfChanged(
                StateKey.Frida,
                isFridaCheck,
                listener::onFridaDetected
            )
            // This is derived the same way as in the alert loop: a missing or non-Boolean entry
            // counts as false.
            emitIfChanged(
                StateKey.AndroidAutoDetector,
                androidAutoDetector["connected"] as? Boolean ?: false,
                listener::onAndroidAutoConnected
            )
            emitIfChanged(
                StateKey.UserCas,
                userCas,
                listener::onInvalidCertificateDetected
            )
            emitIfChanged(
                StateKey.IsEmulator,
                isEmulator,
                listener::onEmulatorDetected
            )
            // Call state is tracked only with READ_PHONE_STATE granted; otherwise the listener is
            // told there is no active call.
            val hasReadPhoneState = ContextCompat.checkSelfPermission(
                activity, android.Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
            if (hasReadPhoneState) {
                registerCallListener(activity, ActiveCallUpdater)
            } else {
                raspListener?.onActiveCallDetected(false)
            }
        } else {
            // Without a listener, most states go to onFallbackWithSettings with a Constants key
            // naming the detection; juice jacking and Frida use their own fallback methods.
            emitIfChanged(
                StateKey.SpoofedLocation,
                isSpoofed
            ) { detected ->
                sense.onFallbackWithSettings(Constants.MOCK_LOCATION_DETECTED, detected)
            }
            emitIfChanged(
                StateKey.Unlocked,
                isBootLoaderUnlocked
            ) { detected ->
                sense.onFallbackWithSettings(Constants.UNLOCKED, detected)
            }
            emitIfChanged(
                StateKey.JuiceJacking,
                juiceJackingDetection
            ) { riskLevel ->
                sense.onFallbackJuiceJacking(
                    riskLevel
                )
            }
            emitIfChanged(
                StateKey.SystemVpnDetection,
                isSystemVpn
            ) { detected ->
                sense.onFallbackWithSettings(Constants.SYSTEM_VPN_DETECTED, detected)
            }
            emitIfChanged(
                StateKey.SystemProxyDetection,
                isSystemProxy
            ) { detected ->
                sense.onFallbackWithSettings(Constants.SYSTEM_PROXY_DETECTED, detected)
            }
            emitIfChanged(
                StateKey.SplitScreenDetected,
                splitScreen
            ) { detected ->
                sense.onFallbackWithSettings(Constants.SPLIT_SCREEN_DETECTED, detected)
            }
            emitIfChanged(
                StateKey.IsSandboxEnvironmentDetection,
                isSandboxEnvironment
            ) { detected ->
                sense.onFallbackWithSettings(Constants.IS_SANDBOX_ENVIRONMENT, detected)
            }
            emitIfChanged(
                StateKey.PrivateDnsDetection,
                privateDns
            ) { detected ->
                sense.onFallbackWithSettings(Constants.PRIVATE_DNS_DETECTED, detected)
            }
            emitIfChanged(
                StateKey.IsRooted,
                isDeviceRootedCheck
            ) { detected ->
                sense.onFallbackWithSettings(Constants.IS_ROOTED, detected)
            }
            emitIfChanged(
                StateKey.Frida,
                isFridaCheck
            ) { detected ->
                sense.onFallbackFridaCheck(
                    detected
                )
            }
            emitIfChanged(
                StateKey.AndroidAutoDetector,
                androidAutoDetector["connected"] as? Boolean ?: false
            ) { detected ->
                sense.onFallbackWithSettings(Constants.ANDROID_AUTO_DETECTED, detected)
            }
            emitIfChanged(
                StateKey.UserCas,
                userCas
            ) { detected ->
                sense.onFallbackWithSettings(Constants.CUSTOM_CA_CERT_DETECTED, detected)
            }
            emitIfChanged(
                StateKey.IsEmulator,
                isEmulator
            ) { detected ->
                sense.onFallbackWithSettings(Constants.IS_EMULATOR, detected)
            }
            val hasReadPhoneState = ContextCompat.checkSelfPermission(
                activity, android.Manifest.permission.READ_PHONE_STATE
            ) == PackageManager.PERMISSION_GRANTED
            if (hasReadPhoneState) {
                // This branch registers ActiveCallCallback, where the listener branch registers
                // ActiveCallUpdater.
                registerCallListener(activity, ActiveCallCallback)
            } else {
                // raspListener is not assigned in this branch, so this reaches a listener only if
                // one was stored earlier; if it is null, nothing is reported.
                raspListener?.onActiveCallDetected(false)
            }
        }

        val appContext = activity.applicationContext
        // The monitor receives the application context, the second element of the maliciousApps
        // and clonedApps pairs, and the cached detection flags. init must come before start.
        monitor.init(
            appContext,
            maliciousApps.second,
            clonedApps.second,
            isDeviceRootedCheck,
            isFridaCheck,
            isEmulator,
            isScreenMirrored,
            fingerprintStatus
        )
        monitor.start()

        // When an alert is already marked as showing, the UI queue is checked again against this
        // activity.
        if (UiQueueManager.isShowingAlert) {
            UiQueueManager.checkAndStart(activity)
        }
    }
}
