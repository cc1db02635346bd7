package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.core.CrashHandler
import ai.norvaza.devicesecurity.core.NetworkListener
import ai.norvaza.devicesecurity.utils.AndroidAutoDetector
import ai.norvaza.devicesecurity.utils.AndroidAutoReceiver
import ai.norvaza.devicesecurity.utils.appContext
import ai.norvaza.devicesecurity.utils.CertificateSecurityDetector
import ai.norvaza.devicesecurity.utils.checkCurrentWifiSecurityStatus
import ai.norvaza.devicesecurity.utils.fingerprintFn
import ai.norvaza.devicesecurity.utils.FridaDetection
import ai.norvaza.devicesecurity.utils.getAdvancedSecurityResult
import ai.norvaza.devicesecurity.utils.getInstalledSuspectApps
import ai.norvaza.devicesecurity.utils.getMockLocationApps
import ai.norvaza.devicesecurity.utils.getPrivateDnsResult
import ai.norvaza.devicesecurity.utils.getUsbRisk
import ai.norvaza.devicesecurity.utils.isAppCloned
import ai.norvaza.devicesecurity.utils.isAppClonedList
import ai.norvaza.devicesecurity.utils.isAppInstalled
import ai.norvaza.devicesecurity.utils.isCloneAppEnvironment
import ai.norvaza.devicesecurity.utils.isDeviceRooted
import ai.norvaza.devicesecurity.utils.isEmulator as isEmulatorBuild
import ai.norvaza.devicesecurity.utils.isFridaDetected
import ai.norvaza.devicesecurity.utils.isVpnEnabled
import ai.norvaza.devicesecurity.utils.ProxyDetector
import ai.norvaza.devicesecurity.utils.RootDetectionSDK
import ai.norvaza.devicesecurity.utils.unknownApps
import ai.norvaza.devicesecurity.utils.unknownAppsList
import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.Manifest
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Base64
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.jvm.internal.Ref
import kotlin.reflect.KMutableProperty0
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The SDK's entry point. A host Activity calls [start] with its [SenseConfig]; Sense runs the local
 * checks, fetches the server configuration, starts the monitor and reports the device to the
 * backend. The companion holds the state every part of the SDK shares.
 */
class Sense private constructor() {

    var activity: Activity? = null
    var initData: SenseConfig? = null
    /**
     * Replaced by start(); until then failures go to a listener that ignores them.
     */
    private var listener: SenseListener = NoOpSenseListener()

    interface SenseListener {
        fun onSuccess(msg: String)
        fun onFailure(msg: String)
    }

    /**
     * Handling for a host that does not implement [SenseRaspListener]: the alert configured for
     * [key] is shown while the condition holds and taken off the queue when it clears.
     */
    fun onFallbackWithSettings(key: String, value: Boolean) {
        // Without an activity nothing is shown or resolved.
        val context = activity ?: return
        if (value) {
            alertConfigs[key]?.let { showRaspAlert(context, it) }
        } else {
            // Showing queues the alert under the config's identifier while this resolves by key,
            // so the two must match for the alert to clear.
            UiQueueManager.resolve(key, context)
        }
    }

    /**
     * Only "HIGH" shows the alert; "LOW" or any other level resolves it.
     */
    fun onFallbackJuiceJacking(riskLevel: String) =
        onFallbackWithSettings(Constants.JUICE_JACKING_DETECTED, riskLevel == "HIGH")

    fun onFallbackFridaCheck(detected: Boolean) =
        onFallbackWithSettings(Constants.FRIDA_DETECTED, detected)

    /**
     * Asks the server to evaluate the named checks again by sending a new device report; the answer
     * goes through the same listener as the first one, which shows the alerts that still apply.
     */
    fun multipleCheck(checks: List<String>) {
        // Does nothing for an empty list or before start() has set the config.
        if (checks.isEmpty() || initData == null) return
        FetchApiCache.waitForSuccess(SenseDetailsCallback(this, listener))
    }

    private fun run(activity: Activity, config: SenseConfig) {
        // Logging is configured first so every later step can log.
        config.senseLogConfig?.let { SenseLog.init(it) }
        // The native library is loaded before runChecks, which calls into it.
        NativeKeys.ensureLoaded()
        appContext = activity.applicationContext
        // Compared by identity: a second start from an activity of the same Application does not
        // register the callbacks or the receiver twice.
        if (lifecycleApplication.get() !== activity.application) {
            lifecycleApplication = java.lang.ref.WeakReference(activity.application)
            activity.application.registerActivityLifecycleCallbacks(UiLifecycleCallbacks())
            registerAndroidAutoReceiver(activity.application)
        }
        // Each start points the queue at the newest activity.
        UiQueueManager.hostActivity = activity
        // Installed only when the default handler is not already a CrashHandler, so repeated
        // starts do not stack handlers.
        if (Thread.getDefaultUncaughtExceptionHandler() !is CrashHandler) {
            Thread.setDefaultUncaughtExceptionHandler(CrashHandler(activity.applicationContext))
        }
        InputSecurityMonitor.install(activity)

        // All local checks run synchronously on the calling thread before the fetch is started.
        val checks = runChecks(activity)
        (activity as? LifecycleOwner)?.lifecycleScope?.launch { watchScreenMirroring(activity, config) }
        val monitor = SenseRaspMonitor(activity)

        // The cache is marked as loading before any listener is registered.
        FetchApiCache.setLoading()
        FetchApiCache.waitForSuccess(
            InitSdkCacheHandler(
                activity, monitor, checks.fingerprintStatus, checks.isAdbEnabled,
                checks.isWirelessAdbEnabled, checks.hasSim, checks.primaryProfile
            ),
            OfflineAlertsCallback(
                activity, monitor, checks.fingerprintStatus, checks.isAdbEnabled,
                checks.isWirelessAdbEnabled, checks.hasSim, checks.primaryProfile
            )
        )
        // Registered after the handler above, which stores the timezone alert the report needs.
        FetchApiCache.waitForSuccess(SenseDetailsCallback(this, listener))
        // Started after every waitForSuccess listener above is in place.
        fetchPackages(activity, config)
        // After the fetch has given SecureNetwork the key: registering flushes the offline queue.
        NetworkListener(activity, listener).register()
    }

    /**
     * Car-mode and configuration broadcasts reach only a receiver registered at run time; on
     * Android 13 and later, RECEIVER_NOT_EXPORTED limits it to broadcasts from the system or this app.
     */
    private fun registerAndroidAutoReceiver(context: Context) {
        val filter = IntentFilter().apply {
            addAction(UiModeManager.ACTION_ENTER_CAR_MODE)
            addAction(UiModeManager.ACTION_EXIT_CAR_MODE)
            addAction(Intent.ACTION_CONFIGURATION_CHANGED)
        }
        // RECEIVER_NOT_EXPORTED exists only from Android 13 (TIRAMISU), hence the split.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(AndroidAutoReceiver(), filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(AndroidAutoReceiver(), filter)
        }
    }

    /** The values the monitor and its listeners take once, at the start. */
    private class StartChecks(
        val fingerprintStatus: Boolean?,
        val isAdbEnabled: Boolean,
        val isWirelessAdbEnabled: Boolean,
        val hasSim: Ref.BooleanRef,
        val primaryProfile: Boolean
    )

    /**
     * Writes its results straight into the companion fields and returns only the values the
     * monitor takes.
     */
    private fun runChecks(activity: Activity): StartChecks {
        val context = activity.applicationContext
        val resolver = context.contentResolver
        // RootDetection is left out: its log lines go through SenseLog, which ends the process.
        isDeviceRootedCheck = isDeviceRooted() ||
            RootDetectionSDK.isRooted() || NativeKeys.isRooted()
        // EmulatorDetector stays for callers on their own: weak signals (no IMEI or sensors, an
        // eth0 interface) count toward its verdict as much as emulator traces do.
        isEmulator = isEmulatorBuild() || NativeKeys.detectEmulatorNative()
        /**
         * Same short-circuit order as the root check.
         */
        isFridaCheck = isFridaDetected() ||
            FridaDetection.isFrida() || NativeKeys.DetectFrida()
        isBootLoaderUnlocked = getAdvancedSecurityResult(context).bootloaderUnlocked
        /**
         * A level string; alerts treat only "HIGH" as active.
         */
        juiceJackingDetection = getUsbRisk(context).level
        privateDns = getPrivateDnsResult(context).isCustom
        isSandboxEnvironment = isCloneAppEnvironment(context)
        /**
         * Only an exact true under "auxiliary" counts; a missing entry reads as no VPN.
         */
        isSystemVpn = isVpnEnabled(context)["auxiliary"] == true
        isSystemProxy = ProxyDetector.isProxyEnabled(context)
        userCas = CertificateSecurityDetector(context).detectUserInstalledCAs().detected
        /**
         * Multi-window state is taken from the activity once, at start.
         */
        splitScreen = activity.isInMultiWindowMode
        wifiStatus = checkCurrentWifiSecurityStatus(context)
        val auto = AndroidAutoDetector(context).getDetailedInfo()
        /**
         * isAlertActive reads "connected" and treats only an exact true as connected.
         */
        androidAutoDetector = mapOf("connected" to auto.isConnected, "type" to auto.connectionType)
        maliciousApps = Pair(
            unknownAppsList(context),
            unknownApps(context)
        )
        clonedApps = Pair(
            isAppClonedList(context),
            isAppCloned(context)
        )
        // Each fix the fused provider delivers is checked by SpoofLocationCallback (isSpoofed).
        appInfo = getMockLocationApps(context)
        /**
         * Either location permission is enough; with neither, no updates are requested and
         * isSpoofed keeps its current value.
         */
        if (listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
                .any { activity.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        ) {
            // Fixes arrive on the main thread roughly every 10 000 ms at balanced power accuracy.
            LocationServices.getFusedLocationProviderClient(activity).requestLocationUpdates(
                LocationRequest.Builder(
                    Priority.PRIORITY_BALANCED_POWER_ACCURACY, 10_000L
                ).build(),
                SpoofLocationCallback(activity),
                Looper.getMainLooper()
            )
        }
        /**
         * Lazy, so the helper is built inside runCatching below and a failure while building it
         * also yields false.
         */
        val simHelper by lazy(SimBindingHelperFactory(activity))
        /**
         * fingerprintStatus is null when fingerprintFn throws; a missing ADB setting reads as 0,
         * so as disabled. hasSim sits in a BooleanRef so every holder sees later changes to it.
         */
        return StartChecks(
            fingerprintStatus = runCatching { fingerprintFn(context)["isChanged"] }.getOrNull(),
            isAdbEnabled = Settings.Global.getInt(resolver, Settings.Global.ADB_ENABLED, 0) == 1,
            isWirelessAdbEnabled = Settings.Global.getInt(resolver, "adb_wifi_enabled", 0) == 1,
            hasSim = Ref.BooleanRef().apply { element = runCatching { simHelper.getSimIdentifiers().isNotEmpty() }.getOrDefault(false) },
            primaryProfile = UserProfileInfo().getProfileData(context).primaryProfile
        )
    }

    /**
     * Fetches `packages-list` into [FetchApiCache]; its listeners run on the main thread. A failed
     * fetch (refused key, HTTP error, no connection) also reaches the host's [listener], since
     * without the configuration no report is sent that could tell it.
     */
    private fun fetchPackages(activity: Activity, config: SenseConfig) {
        // Lazy, so building the service happens at its first use inside the try below and a
        // failure there is caught.
        val api by lazy(ApiServiceFactory(activity, config))
        val body = JSONObject()
            .put("apiKey", config.apiKey)
            .put("type", "android")
            .put("workflow", true)
            .put("alerts", true)
            .toString()
            .toRequestBody("application/json".toMediaType())
        // Every outcome is handled on the main thread through this handler.
        val main = Handler(Looper.getMainLooper())
        fun fail(t: Throwable) {
            FetchApiCache.setError(t)
            listener.onFailure(t.message ?: "Network Error")
        }
        // A synchronous failure is also posted, so fail() never runs inside start().
        val call = try {
            api.getPackageData(body)
        } catch (e: Exception) {
            main.post { fail(e) }
            return
        }
        call.enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // Parse errors, the failed check and model-building errors all end up in the same
                // failure path.
                val result = runCatching {
                    // An error answer carries the same envelope, so its message is the server's.
                    val parsed = FetchPackageResponse.fromJson((response.body() ?: response.errorBody())?.string() ?: "{}")
                    // A non-2xx response fails even when the envelope says success; the server's
                    // message becomes the exception message.
                    check(response.isSuccessful && parsed.success) { parsed.message }
                    toCacheModel(activity, parsed.data).also {
                        // Assigned on the response thread, before the main-thread post.
                        suspectAppsList = getInstalledSuspectApps(activity, it.suspectApps)
                    }
                }
                main.post {
                    // FetchApiCache changes only on the main thread.
                    result.fold({ FetchApiCache.setSuccess(it) }, { fail(it) })
                }
            }

            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                main.post { fail(t) }
            }
        })
    }

    companion object {
        /**
         * Only instance is volatile; the other companion fields carry no such guarantee between
         * threads.
         */
        @Volatile
        var instance: Sense? = null
        var raspListener: SenseRaspListener? = null
        /** The Application the queue's lifecycle callbacks are registered with. */
        private var lifecycleApplication = java.lang.ref.WeakReference<android.app.Application>(null)

        /**
         * Starts the SDK for [activity]. Results of the device report reach [listener]; live
         * detections reach the activity itself when it implements [SenseRaspListener].
         */
        @JvmStatic
        @JvmOverloads
        fun start(activity: Activity, config: SenseConfig, listener: SenseListener = NoOpSenseListener()): Sense {
            // Every start makes a new Sense and replaces instance, while the companion state below
            // outlives it.
            val sense = Sense()
            sense.activity = activity
            sense.initData = config
            sense.listener = listener
            instance = sense
            sense.run(activity, config)
            return sense
        }

        // Server configuration and shared objects
        val alertConfigs: MutableMap<String, RaspAlertConfig> = mutableMapOf()
        var timezoneConfig: RaspAlertConfig? = null
        var androidAutoDetector: Map<String, Any?> = emptyMap()
        var maliciousApps: Pair<List<SharingApp>, List<String>> = Pair(emptyList(), emptyList())
        var clonedApps: Pair<List<SharingApp>, List<String>> = Pair(emptyList(), emptyList())
        var deviceDetails: MutableMap<String, Any?>? = null
        var previousLocation: Location? = null
        var appInfo: List<AppInfo> = emptyList()
        var senseIdVal: String? = null
        var requestIdVal: String? = null

        // Current detection values
        var isSpoofed: Boolean = false
        var isBootLoaderUnlocked: Boolean = false
        /**
         * Matches the string levels of getUsbRisk; only "HIGH" counts as a detection.
         */
        var juiceJackingDetection: String = "LOW"
        var isSystemVpn: Boolean = false
        var isSystemProxy: Boolean = false
        var splitScreen: Boolean = false
        var isSandboxEnvironment: Boolean = false
        var privateDns: Boolean = false
        var isDeviceRootedCheck: Boolean = false
        var isFridaCheck: Boolean = false
        var userCas: Boolean = false
        var isEmulator: Boolean = false
        var isActiveOnCall: Boolean = false
        var isScreenMirrored: Boolean = false
        var timezoneSpoof: Boolean = false
        var wifiStatus: Boolean = false

        // Flags the monitor listeners write
        var wifiDebug: Boolean = false
        var inSecureWifiDebug: Boolean = false
        var secureWifiDebug: Boolean = false
        var airplaneDebug: Boolean = false
        var devMode: Boolean = false
        var usbDebug: Boolean = false
        var wirelessDebug: Boolean = false
        var simNotFoundDebug: Boolean = false
        var secondaryProfileDebug: Boolean = false
        var screenSharingAppsDebug: Boolean = false
        var fingerprintChangesDebug: Boolean = false
        var malwareAppsDebug: Boolean = false
        var clonedAppsDebug: Boolean = false
        var simChangesDebug: Boolean = false

        // Last values reported to a listener; null means nothing was reported yet
        var lastMock: Boolean? = null
        var lastBootLoader: Boolean? = null
        var lastJuiceJacking: String? = null
        var lastVpn: Boolean? = null
        var lastProxy: Boolean? = null
        var lastSplitScreen: Boolean? = null
        var lastSandbox: Boolean? = null
        var lastPrivateDns: Boolean? = null
        var lastRootCheck: Boolean? = null
        var lastFridaCheck: Boolean? = null
        var lastAndroidAutoCheck: Boolean? = null
        var lastInvalidCertificateCheck: Boolean? = null
        var lastEmulatorCheck: Boolean? = null
        var lastTimezoneSpoof: Boolean? = null
        var lastisActiveOnCall: Boolean? = null
        var lastWifiDebug: Boolean? = null
        var lastInSecureWifiDebug: Boolean? = null
        var lastSecureWifiDebug: Boolean? = null
        var lastAirplaneDebug: Boolean? = null
        var lastDevMode: Boolean? = null
        var lastUsbDebug: Boolean? = null
        var lastWirelessDebug: Boolean? = null
        var lastSimNotFoundDebug: Boolean? = null
        var lastSecondaryProfileDebug: Boolean? = null
        var lastScreenSharingAppsDebug: Boolean? = null
        var lastFingerprintChangesDebug: Boolean? = null
        var lastMalwareAppsDebug: Boolean? = null
        var lastClonedAppsDebug: Boolean? = null
        var lastSimChangesDebug: Boolean? = null
        var lastTimeZoneNotified: Boolean? = null
        var lastRootedNotified: Boolean? = null
        var lastScreenMirrored: Boolean? = null
        private var lastScreenOverlay: Boolean? = null
        private var lastAutoClicker: Boolean? = null
        private var lastKeystrokeInjection: Boolean? = null

        /** Calls [emit] only when [current] differs from the value stored in [last], then stores it. */
        fun <T> emitIfChanged(last: KMutableProperty0<in T?>, current: T, emit: (T) -> Unit) {
            // With last still null, the first non-null value is always emitted; a null current
            // against a null last emits nothing.
            if (last.get() == current) return
            last.set(current)
            emit(current)
        }

        /** The same, with the stored value named by its [StateKey]. */
        @Suppress("UNCHECKED_CAST")
        fun <T> emitIfChanged(key: StateKey, current: T, emit: (T) -> Unit) {
            // A when expression with no else must cover every StateKey, so a new key does not
            // compile until it is mapped here.
            val last: KMutableProperty0<*> = when (key) {
                StateKey.SpoofedLocation -> ::lastMock
                StateKey.Unlocked -> ::lastBootLoader
                StateKey.JuiceJacking -> ::lastJuiceJacking
                StateKey.SystemVpnDetection -> ::lastVpn
                StateKey.SystemProxyDetection -> ::lastProxy
                StateKey.SplitScreenDetected -> ::lastSplitScreen
                StateKey.IsSandboxEnvironmentDetection -> ::lastSandbox
                StateKey.PrivateDnsDetection -> ::lastPrivateDns
                StateKey.IsRooted -> ::lastRootCheck
                StateKey.Frida -> ::lastFridaCheck
                StateKey.AndroidAutoDetector -> ::lastAndroidAutoCheck
                StateKey.UserCas -> ::lastInvalidCertificateCheck
                StateKey.IsEmulator -> ::lastEmulatorCheck
            }
            // Unchecked: the caller's T must match the mapped property's type, Boolean? except
            // String? for JuiceJacking.
            emitIfChanged(last as KMutableProperty0<in T?>, current, emit)
        }

        /**
         * Opens a payload of the backend: Base64 of a 12-byte IV followed by the AES-GCM ciphertext
         * and its tag, under the key derived from the native library's secret.
         */
        fun decrypt(data: String): String {
            // DEFAULT accepts line-wrapped input as well as the single line encrypt produces.
            val raw = Base64.decode(data, Base64.DEFAULT)
            val ivSize = NativeKeys.getIvSize()
            val cipher = Cipher.getInstance(NativeKeys.getTransformation())
            // The IV is raw[0, ivSize); e.g. with the 12-byte IV, a 40-byte raw input leaves 28
            // bytes of ciphertext and tag.
            cipher.init(Cipher.DECRYPT_MODE, payloadKey(), GCMParameterSpec(NativeKeys.getTagLengthBit(), raw, 0, ivSize))
            // doFinal checks the tag and throws AEADBadTagException for altered data or a wrong
            // key, so no partial text is returned.
            return String(cipher.doFinal(raw, ivSize, raw.size - ivSize), Charsets.UTF_8)
        }

        /** The counterpart of [decrypt], with a fresh random IV for every payload. */
        fun encrypt(plain: String): String {
            // GCM must not reuse an IV under the same key, so each call draws a new random one.
            val iv = ByteArray(NativeKeys.getIvSize()).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance(NativeKeys.getTransformation())
            cipher.init(Cipher.ENCRYPT_MODE, payloadKey(), GCMParameterSpec(NativeKeys.getTagLengthBit(), iv))
            // NO_WRAP keeps the result on one line; the IV is prepended so decrypt can split it
            // off.
            return Base64.encodeToString(iv + cipher.doFinal(plain.toByteArray(Charsets.UTF_8)), Base64.NO_WRAP)
        }

        private fun payloadKey(): SecretKeySpec {
            val hash = MessageDigest.getInstance(NativeKeys.getHashAlgorithm())
                .digest(NativeKeys.getSecret().toByteArray(Charsets.UTF_8))
            // The key is the first getAesKeySize()/8 bytes of the digest; e.g. a size of 256 keeps
            // 32 bytes.
            return SecretKeySpec(hash.copyOf(NativeKeys.getAesKeySize() / 8), NativeKeys.getAesAlgorithm())
        }

        /**
         * Only a JSON object passes; an array or bare value counts as invalid.
         */
        fun isValidJson(s: String): Boolean = runCatching { JSONObject(s) }.isSuccess

        /** Saved where [ai.norvaza.devicesecurity.utils.getTutSenseIdentifier] reads it. */
        fun saveTutSenseIdentifier(activity: Activity, encodedApiKey: String, senseId: String) {
            // apply() writes in the background; each encoded API key keeps its own id.
            activity.getSharedPreferences("SensePrefs", Context.MODE_PRIVATE)
                .edit().putString(encodedApiKey, senseId).apply()
        }

        /** Reports the input monitor's overlay, tap-bot and key-injection verdicts on change. */
        fun refreshCustomAlertStates(activity: Activity) {
            // Each verdict has its own last value, so one changing does not re-emit the others.
            emitIfChanged(::lastScreenOverlay, InputSecurityMonitor.overlay(activity)) {
                raspListener?.onScreenOverlayDetected(it)
            }
            emitIfChanged(::lastAutoClicker, InputSecurityMonitor.bot(activity)) {
                raspListener?.onAutoClickerDetected(it)
            }
            emitIfChanged(::lastKeystrokeInjection, InputSecurityMonitor.injection(activity)) {
                raspListener?.onKeystrokeInjectionDetected(it)
            }
        }

        /** Shows every configured alert whose condition holds now; true when one was queued. */
        fun showCachedAlertsInUi(activity: Activity): Boolean {
            // alertConfigs is insertion-ordered, so alerts queue in the order the configs were
            // added.
            val active = alertConfigs.values.filter { isAlertActive(it.identifier) }
            active.forEach { showRaspAlert(activity, it) }
            return active.isNotEmpty()
        }

        /**
         * Matched on the config's identifier, not its map key; unlisted identifiers are never
         * re-shown from here.
         */
        private fun isAlertActive(identifier: String): Boolean = when (identifier) {
            Constants.IS_ROOTED -> isDeviceRootedCheck
            Constants.IS_EMULATOR -> isEmulator
            Constants.FRIDA_DETECTED -> isFridaCheck
            Constants.UNLOCKED -> isBootLoaderUnlocked
            Constants.JUICE_JACKING_DETECTED -> juiceJackingDetection == "HIGH"
            Constants.SPLIT_SCREEN_DETECTED -> splitScreen
            Constants.CUSTOM_CA_CERT_DETECTED -> userCas
            Constants.IS_SANDBOX_ENVIRONMENT -> isSandboxEnvironment
            Constants.PRIVATE_DNS_DETECTED -> privateDns
            Constants.SYSTEM_VPN_DETECTED -> isSystemVpn
            Constants.SYSTEM_PROXY_DETECTED -> isSystemProxy
            Constants.MOCK_LOCATION_DETECTED -> isSpoofed
            Constants.ANDROID_AUTO_DETECTED -> androidAutoDetector["connected"] == true
            "active_call_detection" -> isActiveOnCall
            "screen_mirroring" -> isScreenMirrored
            else -> false
        }

        /**
         * Builds the cache model from the `data` object of `packages-list`, whose keys are the
         * model's property names; the apps listed per category keep only those installed here.
         */
        internal fun toCacheModel(context: Context, data: JSONObject): FetchApiCacheModel {
            // The `!!` is reached only for a non-null array, since a null array gives an empty
            // range.
            fun apps(array: JSONArray?): List<SharingApp> = (0 until (array?.length() ?: 0)).map {
                // Missing fields become empty strings rather than failing the entry.
                val app = array!!.getJSONObject(it)
                SharingApp(app.optString("identifier"), app.optString("category"), app.optString("app_name"))
            }
            fun map(obj: JSONObject?): Map<String, Any?> =
                obj?.keys()?.asSequence()?.associateWith { obj.opt(it) } ?: emptyMap()
            // A missing object gives an empty map; a category whose apps are all absent stays as
            // an empty list.
            val byCategory = data.optJSONObject("installedAppsByCategory")
            return FetchApiCacheModel(
                updatedList = (0 until (data.optJSONArray("updatedList")?.length() ?: 0)).map { i ->
                    val item = data.getJSONArray("updatedList").getJSONObject(i)
                    // Values that are neither booleans nor "true"/"false" strings read as false.
                    item.keys().asSequence().associateWith { item.optBoolean(it) }
                },
                suspectApps = data.optJSONArray("suspectApps") ?: JSONArray(),
                screenSharingApps = apps(data.optJSONArray("screenSharingApps")),
                workFlowId = data.optString("workFlowId"),
                isScreenShotEnabled = data.optBoolean("isScreenShotEnabled"),
                googleProjectCloudNo = data.optLong("googleProjectCloudNo"),
                packageDetailsAllowed = map(data.optJSONObject("packageDetailsAllowed")),
                alertActivity = data.optBoolean("alertActivity"),
                containerSettings = data.optJSONObject("containerSettings"),
                customAlerts = data.optJSONArray("customAlerts"),
                installedAppsByCategory = byCategory?.keys()?.asSequence()?.associateWith { category ->
                    apps(byCategory.optJSONArray(category)).filter { isAppInstalled(context, it.identifier) }
                } ?: emptyMap(),
                rootCheckSignal = map(data.optJSONObject("rootCheckSignal")),
                vpnCheckSignal = map(data.optJSONObject("vpnCheckSignal")),
                proxyCheckSignal = map(data.optJSONObject("proxyCheckSignal"))
            )
        }
    }
}
