/*
 * When the device is offline and the bundled offline alerts JSON loads, builds alert screen
 * settings from it and then runs the offline protection setup. A first pass stores a
 * RaspAlertConfig per alert identifier in Sense.alertConfigs. A second pass checks each alert's
 * detection flag and shows only the triggered ones, with suspect_apps taking its own display path.
 * After that the monitor gets new event and threat listeners, each current detection flag goes
 * through Sense.emitIfChanged, call state handling is set up, and the monitor is initialized and
 * started. When online, or without the alerts file, the call does nothing.
 */
package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.utils.buildVariant
import ai.norvaza.devicesecurity.utils.isFridaDetected
import ai.norvaza.devicesecurity.utils.isOnline
import ai.norvaza.devicesecurity.utils.loadJson
import ai.norvaza.devicesecurity.utils.registerCallListener
import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

internal class OfflineAlertsCallback(
    private val activity: Activity,
    private val monitor: SenseRaspMonitor,
    private val fingerprintStatus: Boolean?,
    private val isAdbEnabled: Boolean,
    private val isWirelessAdbEnabled: Boolean,
    private val hasSim: Ref.BooleanRef,
    private val primaryProfile: Boolean
) : (String?) -> Unit {
    
    /**
     * The message is used only in the offline log line; all work is gated first on connectivity
     * and then on the alerts asset being loadable.
     */
    override fun invoke(message: String?) {
        if (isOnline(activity).not()) {

            // The alerts file is loaded once here as a presence test and again below for parsing;
            // if it is absent, the listeners, emits and monitor start further down are skipped as
            // well.
            if (loadJson(activity, "sense_sdk_offline_alerts.json") != null) {
                SenseLog.v("SenseLog - Offline Mode $message")
                // JSONArray throws JSONException when the content is not an array, and that
                // exception leaves invoke before any listener or monitor setup.
                val list = JSONArray(loadJson(activity, "sense_sdk_offline_alerts.json"))

                // Map each alert into the global alertConfigs map
                for (i in 0 until list.length()) {
                    val alert = list.getJSONObject(i)
                    // getString throws when an entry has no identifier, so one malformed entry
                    // stops both passes.
                    val key = alert.getString("identifier")

                    // optJSONObject yields null when the key is missing or not an object, which is
                    // what triggers the "No Label" and "#fff" defaults; a label object without
                    // "name" gives an empty string from optString, not "No Label".
                    val label = alert.optJSONObject("label")
                    val description = alert.optJSONObject("description")
                    // The containers file is read and parsed again for every alert, so all alerts
                    // share the same container values; its getString and getBoolean calls throw
                    // when a key is missing.
                    val containerObject =
                        loadJson(activity, "sense_sdk_offline_containers.json") ?: ""
                    val container = containerObject.let { json -> JSONObject(json) }

                    // Argument order is identifier, buttons, label name and color, description
                    // name and color, the six container settings, then logo; the suspect_apps
                    // branch builds its RaspAlertConfig in the same order.
                    Sense.alertConfigs.put(
                        key, RaspAlertConfig(
                            key,  // Safe access to JSON fields with defaults
                            alert.optJSONArray("button") ?: JSONArray(), label?.optString("name")
                                ?: "No Label",
                            label?.optString("color") ?: "#fff",
                            description?.optString("name") ?: "No Label",
                            description?.optString("color") ?: "#fff",
                            container.getString("show_view"),
                            container.getString("bg_color"),
                            container.getString("radious"), container.getString("padding"),
                            container.getString("spacing"),
                            container.getBoolean("overlay_skip_alert"),
                            alert.optString("logo") ?: ""
                        )
                    )
                }

                // Iterate through the alerts and show UI based on conditions

                for (i in 0 until list.length()) {
                    val alert = list.getJSONObject(i)
                    alert.optString("category_id", "")
                    val identifier = alert.getString("identifier")

                    val label = alert.optJSONObject("label")
                    val labelName = label?.optString("name") ?: "No Label"

                    val label_color = alert.optJSONObject("label")?.optString("color")
                        ?: "#fff" // fallback color

                    val description = alert.optJSONObject("description")
                    val descriptionName = description?.optString("name") ?: "No Label"

                    val descriptionColor = alert.optJSONObject("description")?.optString("color")
                        ?: "#fff" // fallback color

                    // Container settings are parsed again here instead of reusing the first pass;
                    // getBoolean also accepts the strings "true" and "false" for
                    // overlay_skip_alert.
                    val containerObject =
                        loadJson(activity, "sense_sdk_offline_containers.json") ?: ""
                    val containerSetting = JSONObject(containerObject)

                    val show_view = containerSetting.getString("show_view")
                    val bg_color = containerSetting.getString("bg_color")
                    val radious = containerSetting.getString("radious")
                    val padding = containerSetting.getString("padding")
                    val spacing = containerSetting.getString("spacing")
                    val overlay_skip_alert = containerSetting.getBoolean("overlay_skip_alert")

                    val buttons = alert.optJSONArray("button") ?: JSONArray()
                    val logo = alert.optString("logo") ?: ""

                    val isMultiUser = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                            UserProfileInfo().getProfileData(activity).primaryProfile
                    // The lazy delegate means SimBindingHelper is only constructed on API 29 and
                    // above, where the first access happens.
                    val simBindingHelper by lazy { SimBindingHelper(activity) }
                    // This SIM binding update runs for every alert entry, before the identifier
                    // check, so it happens even for alerts that are skipped.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        if (simBindingHelper.isSimBindingAvailable()) {
                            if (simBindingHelper.shouldUpdateSimBinding()) {
                                simBindingHelper.saveSimBinding()
                            }
                        }
                    }
                    val isDevOptionEnabled = Settings.Secure.getInt(
                        activity.contentResolver,
                        Settings.Global.ADB_ENABLED,
                        0
                    ) == 1

                    // Each branch skips the alert with continue unless its detection flag is set,
                    // and identifiers not listed fall to else and are never shown; for example,
                    // system_vpn_detection reaches handleButtonsAndShowUI only when
                    // Sense.isSystemVpn is true.
                    when (identifier) {
                        "active_call_detection" -> if (Sense.isActiveOnCall.not()) continue
                        "system_vpn_detection" -> if (Sense.isSystemVpn.not()) continue
                        "system_proxy_detection" -> if (Sense.isSystemProxy.not()) continue
                        "mock_location_detection" -> if (Sense.isSpoofed.not()) continue
                        "rooted_detection" -> if (Sense.isDeviceRootedCheck.not()) continue
                        "frida_detection" -> if (isFridaDetected().not()) continue
                        "user_ca_certificate" -> if (Sense.userCas.not()) continue
                        "split_screen_detection" -> {if (Sense.splitScreen.not()) continue

                        }
                        "android_auto_detection" -> if (Sense.androidAutoDetector.get("connected") != true) continue
                        "incompatible_device" -> {
                            // The alert is shown only when both numbers parse and the release is
                            // lower: required "12.1" on release "11" compares 11 >= 12, which is
                            // false, so the alert shows; on release "14" it is skipped.
                            val requiredVersion = alert.optString("version") ?: ""
                            // A required "12.1" counts as 12; a release or version that is not a
                            // number shows nothing.
                            val currentVersion =
                                Build.VERSION.RELEASE.substringBefore(".").toIntOrNull()
                            val minimumVersion = requiredVersion.substringBefore(".").toIntOrNull()

                            if (requiredVersion.isEmpty() || currentVersion == null || minimumVersion == null ||
                                currentVersion >= minimumVersion
                            ) {

                                continue
                            }
                        }
                        "private_dns_detection" -> if (Sense.privateDns.not()) continue

                        "sandbox_environment_detection" -> if (Sense.isSandboxEnvironment.not()) continue

                        "juice_jacking_detection" -> if (Sense.juiceJackingDetection != "HIGH") continue

                        "suspect_apps" -> {
                            // This branch always ends with continue, so suspect_apps never reaches
                            // handleButtonsAndShowUI; it shows its own screen with the parsed app
                            // list, and only when suspectAppsList is non-empty.
                            val apps = suspectAppsList.toString()
                            val suspectedApps = parseSuspectedApps(apps)
                            val alertScreenRule = RaspAlertConfig(
                                identifier,
                                buttons,
                                labelName,
                                label_color,
                                descriptionName,
                                descriptionColor,
                                show_view,
                                bg_color,
                                radious,
                                padding,
                                spacing,
                                overlay_skip_alert,
                                logo
                            )
                            if (suspectAppsList.length() > 0) {
                                showRaspAlertScreenSharingApps(
                                    activity, suspectedApps, alertScreenRule
                                )
                            }
                            continue
                        }

                        "unlocked_bootloader_detection" -> if (Sense.isBootLoaderUnlocked.not()) continue
                        "debug_mode_detection" -> if (buildVariant().not()) continue
                        "emulator_detection" -> if (Sense.isEmulator.not()) continue
                        else -> continue
                    }
                    // Reached only by identifiers whose branch did not continue; the order differs
                    // from RaspAlertConfig, with logo placed directly after identifier, so new
                    // parameters must be placed to match this signature.
                    handleButtonsAndShowUI(
                        activity,
                        identifier,
                        logo,
                        buttons,
                        labelName,
                        label_color,
                        descriptionName,
                        descriptionColor,
                        show_view,
                        bg_color,
                        radious,
                        padding,
                        spacing,
                        overlay_skip_alert
                    )
                }

                // Both listeners are replaced on every offline invoke and are assigned before
                // monitor.init and monitor.start run below.
                monitor.eventListener = (
                    RaspEventListener(
                        activity, isAdbEnabled, isWirelessAdbEnabled
                    )
                )
                monitor.threatListener = (
                    ThreatListener(
                        hasSim, activity, primaryProfile, fingerprintStatus
                    )
                )
                // The two branches issue the same emitIfChanged sequence and the same permission
                // handling; the only difference is that here the activity becomes
                // Sense.raspListener, so a change to one branch must be mirrored in the other.
                if (activity is SenseRaspListener) {
                    Sense.raspListener = activity

                    // Each call pairs a Last…Property holder built on Sense with the current flag
                    // value and the notifier for that detection.
                    Sense.emitIfChanged(LastMockProperty(Sense), Sense.isSpoofed, MockLocationDetectedCallback)
                    Sense.emitIfChanged(
                        LastBootLoaderProperty(Sense),
                        Sense.isBootLoaderUnlocked,
                        BootLoaderNotifier
                    )

                    Sense.emitIfChanged(
                        LastJuiceJackingProperty(Sense),
                        Sense.juiceJackingDetection,
                        JuiceJackingNotifier
                    )
                    Sense.emitIfChanged(
                        LastVpnProperty(Sense),
                        Sense.isSystemVpn,
                        SystemVpnDetectedHandler
                    )
                    Sense.emitIfChanged(LastProxyProperty(Sense), Sense.isSystemProxy, SystemProxyDetectedHandler)
                    Sense.emitIfChanged(
                        LastSplitScreenProperty(Sense),
                        Sense.splitScreen,
                        SplitScreenDetectedHandler
                    )
                    Sense.emitIfChanged(
                        LastSandboxProperty(Sense),
                        Sense.isSandboxEnvironment,
                        SandboxEnvironmentDetectedHandler
                    )
                    Sense.emitIfChanged(LastPrivateDnsProperty(Sense), Sense.privateDns, PrivateDnsDetectedHandler)

                    Sense.emitIfChanged(LastRootCheckRef(Sense), Sense.isDeviceRootedCheck, RootDetectedNotifier)
                    // The Frida emit reads Sense.isFridaCheck, while the alert pass above decides
                    // frida_detection with isFridaDetected().
                    Sense.emitIfChanged(LastFridaCheckRef(Sense), Sense.isFridaCheck, FridaDetectedNotifier)
                    // The safe cast maps a missing or non-Boolean "connected" value to false
                    // before it is emitted.
                    Sense.emitIfChanged(
                        LastAndroidAutoCheckProperty(Sense),
                        Sense.androidAutoDetector.get("connected") as? Boolean ?: false,
                        AndroidAutoNotifier
                    )
                    Sense.emitIfChanged(LastInvalidCertificateCheckProperty(Sense), Sense.userCas, InvalidCertificateNotifier)
                    Sense.emitIfChanged(LastEmulatorCheckProperty(Sense), Sense.isEmulator, EmulatorNotifier)
                    Sense.emitIfChanged(LastTimezoneSpoofProperty(Sense), Sense.timezoneSpoof, TimezoneSpoofNotifier)

                    // With READ_PHONE_STATE granted, call state is observed through
                    // ActiveOnCallUpdater; otherwise an inactive call is reported straight away.
                    if (ContextCompat.checkSelfPermission(
                            activity,
                            Manifest.permission.READ_PHONE_STATE
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        registerCallListener(activity, ActiveOnCallUpdater)
                    } else {
                        Sense.raspListener?.onActiveCallDetected(false) // No call permission
                    }

                } else {
                    // Fallback to the global listener
                    Sense.emitIfChanged(LastMockProperty(Sense), Sense.isSpoofed, MockLocationDetectedCallback)
                    Sense.emitIfChanged(
                        LastBootLoaderProperty(Sense),
                        Sense.isBootLoaderUnlocked,
                        BootLoaderNotifier
                    )

                    Sense.emitIfChanged(
                        LastJuiceJackingProperty(Sense),
                        Sense.juiceJackingDetection,
                        JuiceJackingNotifier
                    )
                    Sense.emitIfChanged(
                        LastVpnProperty(Sense),
                        Sense.isSystemVpn,
                        SystemVpnDetectedHandler
                    )
                    Sense.emitIfChanged(LastProxyProperty(Sense), Sense.isSystemProxy, SystemProxyDetectedHandler)
                    Sense.emitIfChanged(
                        LastSplitScreenProperty(Sense),
                        Sense.splitScreen,
                        SplitScreenDetectedHandler
                    )
                    Sense.emitIfChanged(
                        LastSandboxProperty(Sense),
                        Sense.isSandboxEnvironment,
                        SandboxEnvironmentDetectedHandler
                    )
                    Sense.emitIfChanged(LastPrivateDnsProperty(Sense), Sense.privateDns, PrivateDnsDetectedHandler)
                    Sense.emitIfChanged(LastRootCheckRef(Sense), Sense.isDeviceRootedCheck, RootDetectedNotifier)
                    Sense.emitIfChanged(LastFridaCheckRef(Sense), Sense.isFridaCheck, FridaDetectedNotifier)
                    Sense.emitIfChanged(
                        LastAndroidAutoCheckProperty(Sense),
                        Sense.androidAutoDetector.get("connected") as? Boolean ?: false,
                        AndroidAutoNotifier
                    )
                    Sense.emitIfChanged(LastInvalidCertificateCheckProperty(Sense), Sense.userCas, InvalidCertificateNotifier)
                    Sense.emitIfChanged(LastEmulatorCheckProperty(Sense), Sense.isEmulator, EmulatorNotifier)
                    Sense.emitIfChanged(LastTimezoneSpoofProperty(Sense), Sense.timezoneSpoof, TimezoneSpoofNotifier)

                    if (ContextCompat.checkSelfPermission(
                            activity,
                            Manifest.permission.READ_PHONE_STATE
                        ) == PackageManager.PERMISSION_GRANTED
                    ) {
                        registerCallListener(activity, ActiveOnCallUpdater)
                    } else {
                        // The safe call means nothing is reported when no listener was ever
                        // assigned.
                        Sense.raspListener?.onActiveCallDetected(false) // No call permission
                    }
                }
                // The monitor gets the application context rather than the activity, the second
                // element of the maliciousApps and clonedApps pairs, and the detection flags as
                // they stand after the emits above.
                monitor.init(
                    activity.applicationContext,
                    Sense.maliciousApps.second,
                    Sense.clonedApps.second,
                    Sense.isDeviceRootedCheck,
                    Sense.isFridaCheck,
                    Sense.isEmulator,
                    Sense.isScreenMirrored,
                    fingerprintStatus
                )
                // start is called only after init has received the current flags and the listeners
                // are in place.
                monitor.start()

                // The UI queue is restarted only when it already reports an alert as showing.
                if (UiQueueManager.isShowingAlert) {
                    UiQueueManager.checkAndStart(activity)
                }
            }
        }

    }
}
