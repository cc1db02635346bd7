/*
 * Collects device, network, storage, sensor, app-inventory and integrity signals as top-level
 * functions that return strings, booleans, numbers or string-keyed maps and lists for callers to
 * serialize. Many functions read a system service from the passed Context or Activity and turn
 * failures into a placeholder such as "", false, -1, "Unknown" or an empty map. appContext must be
 * assigned before the lazy installedApps list is first read, which happens in
 * isFactoryResetDetected and getAllInstalledApps, and that list is then reused for the rest of the
 * process. The app-inventory checks run the same per-package filters repeatedly: skip the
 * "android" package and system apps, read the installer and label, then test installer or label
 * patterns. showUi and showUiScreenSharingApps pack display options into an Intent for UiActivity
 * and hand it to UiQueueManager.
 */
package ai.norvaza.devicesecurity.utils

import ai.norvaza.devicesecurity.FingerprintStatus
import ai.norvaza.devicesecurity.SharingApp
import ai.norvaza.devicesecurity.UiActivity
import ai.norvaza.devicesecurity.UiQueueManager

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.hardware.usb.UsbManager
import android.location.Address
import android.location.Geocoder
import android.location.LocationManager
import android.media.AudioManager
import android.media.MediaDrm
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Debug
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.text.format.Formatter
import android.util.Base64
import android.util.DisplayMetrics
import android.view.InputDevice

import androidx.annotation.RequiresApi
import androidx.biometric.BiometricManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.gson.Gson

import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Method
import java.math.BigInteger
import java.net.NetworkInterface
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Read only through the installedApps lazy delegate; reading that delegate before this is assigned
 * throws UninitializedPropertyAccessException, and that failure is not retried on the next read.
 */
internal lateinit var appContext: Context

fun getIPAddress(): String {
    try {
        val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
        for (intf in interfaces) {
            val addrs = Collections.list(intf.inetAddresses)
            for (addr in addrs) {
                if (!addr.isLoopbackAddress) {
                    // hostAddress can be null for some address types; such addresses are skipped
                    // rather than ending the scan.
                    val sAddr = addr.hostAddress ?: continue
                    // IPv6 text always contains a colon and dotted IPv4 text never does, so the
                    // absence of ':' is enough to tell the two apart.
                    val isIPv4 = sAddr.indexOf(':') < 0
                    if (isIPv4) return sAddr
                    try {
                        val delim = sAddr.indexOf('%') // drop ip6 zone suffix
                        if (delim < 0) sAddr.uppercase(Locale.ROOT) else sAddr.substring(0, delim)
                            .uppercase(Locale.ROOT)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    } catch (ignored: Exception) {
    } // for now eat exceptions
    return ""
}

/**
 * Every check is a case-sensitive prefix or substring test on Build fields, and any single hit
 * makes the result true. For example MODEL "Emulator x86" matches through "Emulator", while
 * PRODUCT "my_sdk_build" matches through the broad "sdk" test even though no more specific sdk_
 * pattern fits.
 */
fun isEmulator(): Boolean {
    return (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic") // generic
            || Build.FINGERPRINT.startsWith("generic") // generic or google
            || Build.FINGERPRINT.startsWith("unknown") // unknown
            || Build.HARDWARE.contains("goldfish") // goldfish
            || Build.HARDWARE.contains("ranchu") // ranchu
            || Build.MODEL.contains("google_sdk") || Build.MODEL.contains("Emulator") // device : emulator
            || Build.MODEL.contains("Android SDK built for x86") || Build.MANUFACTURER.contains("Genymotion") // Genymotion
            || (Build.PRODUCT.contains("sdk_google") || Build.PRODUCT.contains("google_sdk")) // Google Sdk
            || Build.PRODUCT.contains("sdk") // SDK
            || Build.PRODUCT.contains("sdk_x86") // SDK on x86
            || Build.PRODUCT.contains("sdk_gphone64_arm64") // Phone
            || Build.PRODUCT.contains("vbox86p") // Vbox86
            || Build.PRODUCT.contains("emulator") // Emulator
            || Build.PRODUCT.contains("simulator") // Simulator
            )
}

/**
 * Returns the ANDROID_ID secure setting, and "" only when the lookup throws.
 */
fun getDeviceId(activity: Activity): String {
    return try {
        Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID)
    } catch (e: Exception) {
        ""
    }
}

/**
 * Uses getTelephonyManager, which yields a manager only from API 28; below that, when the manager
 * is null, or when isDataEnabled throws (for example a SecurityException without phone-state
 * permission), the result is false.
 */
@SuppressLint("MissingPermission")
fun isDataEnabled(activity: Activity): Boolean {
    try {
        val manager = getTelephonyManager(activity)
        if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return manager.isDataEnabled
        }
    } catch (ignored: Exception) { }
    return false
}

/**
 * Reads the same ANDROID_ID setting as getDeviceId but catches nothing, so a failure from the
 * content resolver reaches the caller.
 */
@SuppressLint("MissingPermission")
fun getSimSerialNumber(context: Context): String{
    return Settings.Secure.getString(context.getContentResolver(),
        Settings.Secure.ANDROID_ID)
}

/**
 * Produces a human-readable label for the active default network; a network carrying several
 * transports is labelled by the first match in the order Wi-Fi, cellular, Ethernet, so Wi-Fi plus
 * cellular gives "Wi-Fi".
 */
@SuppressLint("MissingPermission")
fun getNetworkType(context: Context): String {
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val network = connectivityManager.activeNetwork ?: return "No network"
        // The active network can disappear between the two calls, in which case capabilities come
        // back null and the label is "Unknown network" rather than "No network".
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return "Unknown network"

        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "Wi-Fi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobile data"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            else -> "Unknown network"
        }
    } else {
        // Below API 23 the deprecated NetworkInfo type is the only source, and it reports a single
        // type per network instead of a set of transports.
        @Suppress("DEPRECATION")
        val networkInfo = connectivityManager.activeNetworkInfo ?: return "No network"
        @Suppress("DEPRECATION")
        return when (networkInfo.type) {
            ConnectivityManager.TYPE_WIFI -> "Wi-Fi"
            ConnectivityManager.TYPE_MOBILE -> "Mobile data"
            ConnectivityManager.TYPE_ETHERNET -> "Ethernet"
            else -> "Unknown network"
        }
    }
}

/**
 * Reports system-wide RAM, not this app's use. Used is derived as total minus available: with
 * totalMem 4,000,000,000 and availMem 1,500,000,000 bytes, usedMemory is formatted from
 * 2,500,000,000 bytes. Formatter.formatFileSize turns each byte count into a short string whose
 * unit and decimal separator follow the platform and locale.
 */
fun getMemoryInfo(activity: Activity): Map<String, Any> {
    return try {
        val memoryInfo = ActivityManager.MemoryInfo()
        val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        manager.getMemoryInfo(memoryInfo)
        mapOf(
            "totalMemory" to Formatter.formatFileSize(activity, memoryInfo.totalMem),
            "availableMemory" to Formatter.formatFileSize(activity, memoryInfo.availMem),
            "usedMemory" to Formatter.formatFileSize(activity, memoryInfo.totalMem - memoryInfo.availMem)
        )
    } catch (ignored: Exception) {
        // Any failure, including a missing ActivityManager, yields an empty map so callers must
        // treat every key as optional.
        emptyMap()
    }
}

/**
 * Same total as the totalMemory entry of getMemoryInfo, returned alone, with "" on failure.
 */
fun getTotalMemory(activity: Activity): String {
    return try {
        val memoryInfo = ActivityManager.MemoryInfo()
        val manager = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        manager.getMemoryInfo(memoryInfo)
        return Formatter.formatFileSize(activity, memoryInfo.totalMem)
    } catch (ignored: Exception) {
        ""
    }
}

/**
 * Reflects over the public int fields of Build.VERSION_CODES and keeps those equal to SDK_INT;
 * getInt ignores its receiver for static fields. With SDK_INT 33 the field TIRAMISU matches and
 * the result is "Android TIRAMISU". When several constants share the running value, the last one
 * in reflection order is used; no match or a reflection failure gives "UNKNOWN".
 */
fun getOsName(activity: Activity): String = try {
    val fields = Build.VERSION_CODES::class.java.fields.filter { it.getInt(Build.VERSION_CODES::class) == Build.VERSION.SDK_INT }
    fields.map { "Android " + it.name }.lastOrNull() ?: "UNKNOWN"
} catch (ignored: Exception) { "UNKNOWN" }

/**
 * Reads the os.version system property; an unset property becomes "" through orEmpty, and a
 * throwing read also gives "".
 */
@Suppress("DEPRECATION")
fun getKernelVersion(): String {
    return try {
        System.getProperty("os.version").orEmpty()
    } catch (e: Exception) {
        ""
    }
}

/**
 * A device without a default proximity sensor returns an empty map before any field is read. id
 * and isDynamicSensor exist only from API 24, so 0 and false stand in below that; the last entry
 * queries the same default sensor again through isProximitySensorAvailable.
 */
fun getProximitySensor(activity: Activity): Map<String, Any> {
    val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY) ?: return emptyMap()
    return try {
        mapOf(
            "id" to (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) proximitySensor.id else 0),
            "isDynamicSensor" to (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) proximitySensor.isDynamicSensor else false),
            "isWakeupSensor" to proximitySensor.isWakeUpSensor,
            "name" to proximitySensor.name,
            "resolution" to proximitySensor.resolution,
            "type" to proximitySensor.type,
            "stringType" to proximitySensor.stringType,
            "reportingMode" to proximitySensor.reportingMode,
            "vendor" to proximitySensor.vendor,
            "version" to proximitySensor.version,
            "power" to proximitySensor.power,
            "maxDelay" to proximitySensor.maxDelay,
            "minDelay" to proximitySensor.minDelay,
            "maximumRange" to proximitySensor.maximumRange,
            "proximitySensor" to isProximitySensorAvailable(activity)
        )
    } catch (e: Exception) {
        emptyMap()
    }
}

/**
 * From API 28, isDataRoamingEnabled is looked up by name and invoked on the telephony manager.
 * Below API 28, a missing method, a missing permission, a null manager (the invoke then throws) or
 * a non-Boolean result all give false.
 */
@SuppressLint("MissingPermission")
fun isRoamingEnabled(activity: Activity):Boolean {
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val manager: TelephonyManager? = activity.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
            val method: Method = TelephonyManager::class.java.getMethod("isDataRoamingEnabled")
            val ret = method.invoke(manager)
            if (ret is Boolean) return ret
        }
    } catch (ignored: Exception) { }
    return false
}

/**
 * BATTERY_PROPERTY_CAPACITY is a whole percentage, so a reading of 87 becomes "87%". Only the
 * property read is inside the try; the service lookup before it is not.
 */
fun getBatteryLevel(activity: Activity): String {
    val manager = activity.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
    return try {
        manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY).toString() + "%"
    } catch (ignored: Exception) {
        ""
    }
}

/**
 * Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the last battery
 * broadcast without subscribing, so nothing has to be unregistered. A missing intent or status
 * defaults to -1, which matches neither accepted state.
 */
fun isDeviceCharging(activity: Activity): Boolean {
    return try {
        val batStatus = activity.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val status = batStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // A full battery counts as charging, so a plugged-in phone at 100% still reports true.
        status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
    } catch (e: Exception) {
        false
    }
}

/**
 * Returns a manager only on API 28 and later; below that the result is null, which isDataEnabled
 * reads as "not available". Only NoSuchMethodError is caught here.
 */
@SuppressLint("MissingPermission")
fun getTelephonyManager(activity: Activity): TelephonyManager? {
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return activity.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        }
    } catch (ignored: NoSuchMethodError) { }
    return null
}

/**
 * Uses the system configuration rather than the app's, so an app-level locale override does not
 * change the result. For de_DE: language "de", iso3Language "deu", and displayLanguage is the
 * language name written in the current default locale.
 */
fun getDeviceLanguage(): Map<String, String> {
    val deviceLocale: Locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        // From API 24 the configuration holds a locale list, and its first entry is the user's top
        // preference.
        Resources.getSystem().configuration.locales[0]
    } else {
        @Suppress("DEPRECATION")
        Resources.getSystem().configuration.locale
    }
    return mapOf(
        "language" to deviceLocale.language,
        "displayLanguage" to deviceLocale.displayLanguage,
        "iso3Language" to deviceLocale.isO3Language,
    )
}

/**
 * Reads the country of the registered mobile network and widens it through a Locale. For "us" the
 * map holds country "us", displayCountry "United States" in an English default locale, and
 * iso3Country "USA".
 */
@SuppressLint("MissingPermission")
fun getDeviceCountry(context: Context): Map<String, String> {
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    // This is the registered network's country, not the SIM's. It can be empty with no service,
    // which gives an empty displayCountry.
    val networkCountryCode = telephonyManager.networkCountryIso
    val deviceLocale = Locale("", networkCountryCode)
    return mapOf(
        "country" to networkCountryCode,
        "displayCountry" to deviceLocale.displayCountry,
        "iso3Country" to deviceLocale.isO3Country,
    )
}

/**
 * Geocodes Constants.address, not the device's own position, and returns the first match's
 * coordinates, address line and country code. The four working values start from Constants and the
 * default-locale country and keep those values when there is no match. displayCountry and
 * iso3Country always come from the default locale, not from the geocoded country, and only
 * IOException is caught.
 */
fun getDeviceLocation(context: Activity): Map<String, String> {
    val defaultCountry = Locale.getDefault().country
    val deviceLocale = Locale("", defaultCountry)

    val geocoder = Geocoder(context, Locale.getDefault())
    // These are var so the listener on API 33 and later can overwrite them; the latch's countDown
    // before await returns is what makes those writes visible when the map is built below.
    var address: String = Constants.address
    var latitude: String = Constants.latitude
    var longitude: String = Constants.longitude
    var countryCode: String = defaultCountry

    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On API 33 and later the lookup is asynchronous; the map below waits for onGeocode or
            // onError (as long as the platform's own blocking lookup would) to take its values.
            val answered = CountDownLatch(1)
            // At most one result is requested, so only addresses[0] can ever be used.
            geocoder.getFromLocationName(Constants.address, 1, object : Geocoder.GeocodeListener {
                override fun onGeocode(addresses: MutableList<Address>) {
                    if (addresses.isNotEmpty()) {
                        val location = addresses[0]
                        latitude = location.latitude.toString()
                        longitude = location.longitude.toString()
                        address = location.getAddressLine(0)
                        countryCode = location.countryCode ?: Locale.getDefault().country
                    }
                    answered.countDown()
                }
                override fun onError(errorMessage: String?) {
                    answered.countDown()
                }
            })
            // The boolean result of await is not checked; on timeout the map is built from
            // whatever values are present at that moment, normally the Constants defaults.
            answered.await(60, TimeUnit.SECONDS)
        } else {
            @Suppress("DEPRECATION")
            val addressList = geocoder.getFromLocationName(Constants.address, 1)
            if (addressList != null && addressList.isNotEmpty()) {
                val location = addressList[0]
                latitude = location.latitude.toString()
                longitude = location.longitude.toString()
                address = location.getAddressLine(0)
                // A match without a country code falls back to the default locale's country
                // instead of keeping the earlier value.
                countryCode = location.countryCode ?: Locale.getDefault().country
            }
        }
    } catch (e: IOException) {
        e.printStackTrace()
    }

    return mapOf(
        "latitude" to latitude,
        "longitude" to longitude,
        "address" to address,
        "countryCode" to countryCode,
        "displayCountry" to deviceLocale.displayCountry,
        "iso3Country" to deviceLocale.isO3Country,
        "timezone" to TimeZone.getDefault().id
    )
}

/**
 * Measures the data partition with StatFs and reports binary gigabytes to two decimals, formatted
 * with the default locale. A total of 64,424,509,440 bytes is exactly 60 GiB and becomes "60.00".
 * availableBytes counts only blocks usable by apps, so used equals total minus that, which
 * includes blocks held back for the system.
 */
@SuppressLint("UsableSpace")
@Suppress("DEPRECATION")
fun getStorageInfo(activity: Activity): Map<String, Any> {
    val stat = StatFs(Environment.getDataDirectory().path)
    val totalBytes = stat.totalBytes
    val availableBytes = stat.availableBytes
    val usedBytes = totalBytes - availableBytes
    return mapOf(
        "total" to String.format("%.2f", totalBytes.toDouble() / (1024 * 1024 * 1024)), // Convert to GB
        "used" to String.format("%.2f", usedBytes.toDouble() / (1024 * 1024 * 1024)),
        "free" to String.format("%.2f", availableBytes.toDouble() / (1024 * 1024 * 1024)),
    )
}

/**
 * Total size in bytes of the filesystem holding path; StatFs throws for a path it cannot stat and
 * nothing here catches that.
 */
@SuppressLint("UsableSpace")
@Suppress("DEPRECATION")
fun getTotalStorageInfo(path: String): Long {
    val stat = StatFs(path)
    return stat.totalBytes
}

/**
 * Bytes in use derived as total minus available, e.g. 128,000,000,000 total and 40,000,000,000
 * available gives 88,000,000,000.
 */
@SuppressLint("UsableSpace")
@Suppress("DEPRECATION")
fun getUsedStorageInfo(path: String): Long {
    val stat = StatFs(path)
    val totalBytes = stat.totalBytes
    val availableBytes = stat.availableBytes
    return totalBytes - availableBytes
}

/**
 * Returns the raw system brightness setting as stored; the catch turns a missing setting
 * (SettingNotFoundException) or any other failure into -1.
 */
@Suppress("DEPRECATION")
fun getScreenBrightness(activity: Activity): Int {
    return try {
        return Settings.System.getInt(activity.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
    } catch (ignored: Exception) {
        -1
    }
}

/**
 * Derives the diagonal in inches from pixel counts and physical dpi per axis. For 1080 x 2400 at
 * 400 dpi on both axes: 2.7 and 6.0 inches, sqrt(7.29 + 36) ≈ 6.58, so the result is "6.58". The
 * format uses the default locale, so the decimal separator may be a comma.
 */
@Suppress("DEPRECATION")
fun getScreenSize(activity: Activity): String {
    return try {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        val inchesWidth = width / metrics.xdpi
        val inchesHeight = height / metrics.ydpi
        val diagonalInches = Math.sqrt(
            Math.pow(inchesWidth.toDouble(), 2.0) +
                    Math.pow(inchesHeight.toDouble(), 2.0)
        )
        "%.2f".format(diagonalInches)
    } catch (ignored: Exception) {
        ""
    }
}

/**
 * Pixel size of the default display as "width x height", for example "1080 x 2400"; "" when the
 * metrics cannot be read.
 */
@Suppress("DEPRECATION")
fun getScreenResolution(activity: Activity): String {
    return try {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        val width = metrics.widthPixels
        val height = metrics.heightPixels
        return "$width x $height"
    } catch (ignored: Exception) {
        ""
    }
}

/**
 * density is the scale from dp to px, e.g. 2.75 on a 440 dpi screen because 440 / 160 = 2.75.
 */
fun getDevicePixelRatio(context: Context): Float {
    val metrics = context.resources.displayMetrics
    return metrics.density
}

/**
 * Width in pixels from the default display's metrics; 0 stands for failure.
 */
@Suppress("DEPRECATION")
fun getScreenWidth(activity: Activity): Int {
    return try {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        metrics.widthPixels
    } catch (ignored: Exception) {
        0
    }
}

/**
 * Height in pixels from the default display's metrics; 0 stands for failure.
 */
@Suppress("DEPRECATION")
fun getScreenHeight(activity: Activity): Int {
    return try {
        val metrics = DisplayMetrics()
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        metrics.heightPixels
    } catch (ignored: Exception) {
        0
    }
}

/**
 * Only ORIENTATION_LANDSCAPE maps to "landscape"; portrait and an undefined orientation both map
 * to "portrait".
 */
fun getDeviceOrientation(activity: Activity): String {
    return try {
        if (activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)
            "landscape" else "portrait"
    } catch (ignored: Exception) {
        ""
    }
}

/**
 * Any active route among Bluetooth A2DP, SCO, wired headset or speakerphone counts as an available
 * speaker. Otherwise the answer comes from whether the device declares FEATURE_AUDIO_OUTPUT. A
 * null AudioManager makes the !! throw, which the catch turns into false.
 */
fun isSpeakerAvailable(activity: Activity): Boolean {
    return try {
        val audioManager =
            activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager?
        val packageManager = activity.packageManager
        if (!audioManager!!.isBluetoothA2dpOn
            && !audioManager.isBluetoothScoOn
            && !audioManager.isWiredHeadsetOn
            && !audioManager.isSpeakerphoneOn
        ) {
            packageManager.hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT)
        } else true
    } catch (ignored: Exception) {
        false
    }
}

/**
 * Answers from the declared FEATURE_TOUCHSCREEN feature, not from attached input devices.
 */
fun isTouchScreen(activity: Activity): Boolean {
    return try {
        activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
    } catch (ignored: Exception) {
        false
    }
}

/**
 * The default of 0 makes a missing setting read as off, and any non-zero value counts as on.
 * isDeveloperOptionsEnabled below reads the same setting but needs exactly 1.
 */
fun isDevMode(context: Activity): Boolean {
    val devSettingsEnabled = Settings.Secure.getInt(
        context.contentResolver,
        Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED, 0
    )
    return devSettingsEnabled != 0
}

/**
 * The hash covers the map's toString form, so it depends on iteration order and on each value's
 * toString. Two maps with equal content in a different insertion order give different hashes. The
 * 256-bit digest is printed as hex with a minimum width of 32, so a digest beginning with a zero
 * byte yields 62 characters instead of 64.
 */
fun getHashValue(data: Map<String, Any>): String {
    // Initialize MessageDigest
    val md = MessageDigest.getInstance("SHA-256")
    // Convert map to string representation
    val dataString = data.toString()
    // Convert string to byte array
    val byteArray = dataString.toByteArray()
    // Create BigInteger from the byte array
    val bi = BigInteger(1, md.digest(byteArray))
    // Format BigInteger in hexadecimal
    return String.format("%032x", bi)
}

/**
 * Counts only Wi-Fi, cellular or Ethernet transports on the active network; a network with only
 * another transport type reports false. Capabilities are checked for transport only, not for
 * validated internet access.
 */
@SuppressLint("MissingPermission")
fun isNetworkConnected(context: Context): Boolean {
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    } else {
        val networkInfo = connectivityManager.activeNetworkInfo ?: return false
        return when (networkInfo.type) {
            ConnectivityManager.TYPE_MOBILE -> true
            ConnectivityManager.TYPE_WIFI -> true
            ConnectivityManager.TYPE_ETHERNET -> true
            else -> false
        }
    }
}

/**
 * Base64 of the UTF-8 bytes with DEFAULT flags, which add a line break every 76 output characters
 * and a trailing newline; "hi" becomes "aGk=\n".
 */
fun String.encode(): String {
    val data: ByteArray = toByteArray(charset("UTF-8"))
    return Base64.encodeToString(data, Base64.DEFAULT)
}

/**
 * isKeyguardSecure is true when the lock screen needs a credential such as a PIN, pattern or
 * password.
 */
fun isPasscodeEnabled(context: Context): Boolean {
    val keyguardManager =
        context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
    return keyguardManager.isKeyguardSecure
}

/**
 * Maps os.arch by substring, trying the branches top to bottom and returning the first hit;
 * "x86_64" gives "x86_64" and "i686" gives "Unknown".
 */
fun getKernelArchitecture(): String {
    val arch: String = System.getProperty("os.arch")
    return when {
        arch.contains("arm") -> "ARM"
        arch.contains("aarch64") || arch.contains("arm64") -> "ARM64"
        arch.contains("x86_64") -> "x86_64"
        else -> "Unknown"
    }
}

/**
 * Returns the os.name system property, or null when it is unset.
 */
fun getKernelName(): String? {
    return System.getProperty("os.name")
}

/**
 * EXTRA_TEMPERATURE is in tenths of a degree, so 315 becomes "31.5 °C"; a missing broadcast gives
 * "0.0 °C".
 */
fun getBatteryTemperature(context: Context): String {
    val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    val temperature = intent?.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)?:0
    return (temperature / 10.0f).toString() + " °C"
}

/**
 * EXTRA_VOLTAGE is in millivolts, so 4200 becomes "4.2 V"; a missing broadcast gives "0.0 V".
 */
fun getBatteryVoltage(context: Context): String {
    val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    val voltage = intent?.getIntExtra(BatteryManager.EXTRA_VOLTAGE, 0)?:0
    return (voltage / 1000.0f).toString() + " V"
}

fun getBuildDevice(): String {
    return Build.MODEL
}
fun buildManufacturer(): String {
    return Build.MANUFACTURER
}
/**
 * Inspects a fresh 1x1 ARGB_8888 bitmap rather than the display. Color.alpha, red, green and blue
 * each extract 8 bits, so every component lies in 0..255 and the choice rests on alpha alone: 255
 * gives 32 and any other alpha gives 24.
 */
fun getScreenColorDepth(context: Context): Int {
    // Create a one-pixel bitmap for checking color capability
    val bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
    val pixel = bitmap.getPixel(0, 0)

    // Extract color components from the pixel
    val alpha = Color.alpha(pixel)
    val red = Color.red(pixel)
    val green = Color.green(pixel)
    val blue = Color.blue(pixel)

    // Determine the color depth based on the retrieved color components
    return when {
        // Check if the pixel is fully opaque and components are within valid range (0-255)
        alpha == 255 && red in 0..255 && green in 0..255 && blue in 0..255 -> 32
        // Check for 24-bit color depth (RGB without alpha channel)
        red in 0..255 && green in 0..255 && blue in 0..255 -> 24
        // If components are outside the expected range, return -1
        else -> -1
    }
}

/**
 * Returns the first line of the cpu0 cpufreq maximum-frequency file as text, for example "2841600"
 * in the kHz units that sysfs uses. It returns "" when the file is missing or unreadable.
 */
fun getCpuSpeed(): String {
    var speed = ""
    try {
        val br =
            BufferedReader(FileReader("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq"))
        speed = br.readLine()
        br.close()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return speed
}

/**
 * Needs the setting to equal exactly 1. With no default supplied, a missing setting throws
 * SettingNotFoundException, which becomes false; other exceptions are not caught.
 */
fun isDeveloperOptionsEnabled(context: Context): Boolean {
    return try {
        Settings.Secure.getInt(
            context.getContentResolver(),
            Settings.Secure.DEVELOPMENT_SETTINGS_ENABLED
        ) == 1
    } catch (e: Settings.SettingNotFoundException) {
        false
    }
}

/**
 * Looks the three classes up in this app's own class loader, so true means the test library is
 * loaded in this process, not that some other app is installed. The lookups stop at the first
 * missing class.
 */
fun isUiAutomatorInstalled(): Boolean {
    return try {
        Class.forName("androidx.test.uiautomator.UiDevice")
        Class.forName("androidx.test.uiautomator.UiObject")
        Class.forName("androidx.test.uiautomator.UiSelector")
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}

/**
 * Returns false without reading the call state unless READ_PHONE_STATE is held. Ringing and
 * off-hook both count as on a call, because only CALL_STATE_IDLE is excluded.
 */
@SuppressLint("MissingPermission")
fun isOnCall(context: Context): Boolean {
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
        != PackageManager.PERMISSION_GRANTED
    ) {
        return false // Permission not granted
    }
    val callState = telephonyManager.callState
    return callState != TelephonyManager.CALL_STATE_IDLE // If not idle, then on call
}

/**
 * Source constants combine a class bit with a device bit, so each test needs all bits of the
 * constant. SOURCE_DPAD (0x201) is not met by a device reporting only SOURCE_KEYBOARD (0x101),
 * even though both include bit 0x1. Built-in devices with a D-pad source match as well as external
 * controllers.
 */
fun isRemoteControlConnected(): Boolean {
    val deviceIds = InputDevice.getDeviceIds()
    for (deviceId in deviceIds) {
        val device = InputDevice.getDevice(deviceId)
        if (device != null && ((device.sources and InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD
                    || (device.sources and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (device.sources and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)
        ) {
            return true
        }
    }
    return false
}

/**
 * Presentation-category displays are secondary displays such as wired or cast screens, so any one
 * of them counts as mirroring here.
 */
fun isScreenBeingMirrored(context: Context): Boolean{
    val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    val displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
    return displays.isNotEmpty()
}

@SuppressLint("UnspecifiedImmutableFlag")
fun isUsbDebuggingEnabled(activity: Activity): Boolean {
    // Reads ADB_ENABLED with a default of 0, so an absent value means off; only the value 1 counts
    // as on.
    return Settings.Secure.getInt(activity.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
}

fun isUsbConnected(context: Context): Boolean {
    // UsbManager.deviceList lists devices attached while this device acts as USB host, so a cable
    // to a computer in device mode does not appear here.
    val usbManager = context.getSystemService(Context.USB_SERVICE) as UsbManager
    val deviceList = usbManager.deviceList
    return deviceList.isNotEmpty()
}

/**
 * Checks every network, not just the default one, and stops at the first with a VPN transport. The
 * result is always a map with the single key "auxiliary" holding the Boolean answer.
 */
@Suppress("DEPRECATION")
fun isVpnEnabled(context: Context): Map<String, Any> {
    // Get the ConnectivityManager system service
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val vpnMap = mutableMapOf<String, Any>()
    // Check the network transport types for each active network
    for (network in cm.allNetworks) {
        val networkCapabilities = cm.getNetworkCapabilities(network)
        if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
            vpnMap["auxiliary"] = true
            return vpnMap
        }
    }
    vpnMap["auxiliary"] = false
    return vpnMap
}

/**
 * Sums foreground time per app label over the daily stats buckets that queryUsageStats returns for
 * the last day, then lists them busiest first. Without usage-access permission the platform
 * returns no stats, so the list is empty. Two packages sharing a label merge into one entry, and
 * the milliseconds are divided by 1000 with truncation, so 3,600,999 ms prints as "usage=3600
 * seconds".
 */
fun getHighUsageApps(context: Context): List<String> {
    val appUsageMap = mutableMapOf<String, Long>()
    val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
    // Subtracting one calendar day keeps local time of day, so across a daylight-saving change the
    // window is 23 or 25 hours long.
    val calendar = Calendar.getInstance().apply {
        add(Calendar.DAY_OF_MONTH, -1)
    }
    // Query usage stats for the last 24 hours
    val usageStatsList = usageStatsManager.queryUsageStats(
        UsageStatsManager.INTERVAL_DAILY,
        calendar.timeInMillis,
        System.currentTimeMillis()
    )

    // Aggregate usage times per app name
    for (usageStats in usageStatsList) {
        if (usageStats.totalTimeInForeground > 0) {
            // A package that cannot be resolved, for example one hidden by package visibility
            // rules, is labelled with its package name instead of being dropped.
            val appName: String = try {
                context.packageManager.getApplicationLabel(
                    context.packageManager.getApplicationInfo(usageStats.packageName, 0)
                ).toString()
            } catch (e: Exception) {
                usageStats.packageName  // Fall back to the package name
            }
            // Adds to the time already stored for the same label, so a label that appears in
            // several buckets is counted once per bucket.
            appUsageMap[appName] = usageStats.totalTimeInForeground + (appUsageMap[appName] ?: 0L)
        }
    }

    return appUsageMap.entries
        .filter { it.value > 0 } // Filter out apps with no usage
        .sortedByDescending { it.value }
        .map { (appName, totalTimeInForeground) ->
            "{name=$appName, usage=${totalTimeInForeground/1000} seconds}"
        }
}

/**
 * True when the first time falls on the same day as the second or an earlier one: the year is
 * compared first, the day of the year only within the same year.
 */
fun compareDate(timestamp1: Long, timestamp2: Long): Boolean {
    // Both calendars use the default time zone and locale, so the day boundary is local. A
    // timestamp on day 365 of one year against day 1 of the next gives true through the year test
    // alone.
    val calendar1 = Calendar.getInstance()
    calendar1.timeInMillis = timestamp1

    val calendar2 = Calendar.getInstance()
    calendar2.timeInMillis = timestamp2

    return calendar1.get(Calendar.YEAR) < calendar2.get(Calendar.YEAR)
            || (calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR)
            && calendar1.get(Calendar.DAY_OF_YEAR) <= calendar2.get(Calendar.DAY_OF_YEAR))
}

/**
 * Reports only whether the GPS provider is switched on in settings, not whether a location fix
 * exists.
 */
fun isGPSEnabled(context: Context): Boolean {
    val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
}

/**
 * Runs ps and searches its whole output for the two listed process names as plain substrings. A
 * failure to start ps or read its output gives false, and the visible process list is whatever ps
 * returns to this app.
 */
fun isFridaDetected(): Boolean {
    return try {
        val inputStream = Runtime.getRuntime().exec("ps").inputStream
        val output = inputStream.bufferedReader().readText()

        // Check for "frida-server" or "frida-gadget" in the process list
        output.contains("frida-server") || output.contains("frida-gadget")
    } catch (e: Exception) {
        false
    }
}

fun isAudioMuted(context: Context): Boolean {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    // A music stream index of 0 counts as muted; other streams such as ring or alarm are not
    // considered.
    return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0
}

/**
 * Returns the music stream index, which runs from the stream's minimum to its device-specific
 * maximum rather than a percentage.
 */
fun getCurrentVolumeLevel(context: Context): Int {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
}

/**
 * Counts processors available to the runtime right now, which can be fewer than the physical cores
 * when some are offline.
 */
fun getCpuCount(): Int {
    return Runtime.getRuntime().availableProcessors()
}

/**
 * Checks the com.android.vending package: a user-disabled package gives false, and a package the
 * lookup cannot find gives false through NameNotFoundException.
 */
fun isPlayStoreEnabled(context: Context): Boolean {
    val packageManager = context.packageManager
    return try {
        val packageInfo = packageManager.getPackageInfo("com.android.vending", 0)
        packageInfo.applicationInfo!!.enabled  // Return the enabled state

    } catch (e: PackageManager.NameNotFoundException) {
        false  // Play Store not found
    }
}

/**
 * Runs cat on /proc/cpuinfo with stderr merged into stdout and takes the text after the first
 * colon on the first line containing "Processor" (case-sensitive). "Processor : AArch64 Processor
 * rev 14 (aarch64)" yields "AArch64 Processor rev 14 (aarch64)"; no such line gives "". Only
 * IOException is caught.
 */
fun getCpuType(): String {
    var cpuType = ""
    try {
        val inputStream: InputStream = ProcessBuilder()
            .command("/system/bin/cat", "/proc/cpuinfo")
            .redirectErrorStream(true)
            .start()
            .inputStream
        val reader = InputStreamReader(inputStream)
        val bufferedReader = BufferedReader(reader)
        var line: String?
        while (bufferedReader.readLine().also { line = it } != null) {
            if (line!!.contains("Processor")) {
                // Without a colon, indexOf returns -1, so the substring starts at 0 and the whole
                // line is returned trimmed.
                cpuType = line!!.substring(line!!.indexOf(":") + 1).trim()
                break
            }
        }
        bufferedReader.close()
        reader.close()
        inputStream.close()
    } catch (e: IOException) {
        e.printStackTrace()
    }
    return cpuType
}

/**
 * Wall-clock time minus time since boot, deep sleep included, is the boot instant; with now at
 * 1,000,000,000 ms and 3,600,000 ms elapsed the result is 996,400,000 ms. A later change to the
 * wall clock shifts the result by the same amount.
 */
fun getLastBootTime(): Date {
    val currentTimeMillis = System.currentTimeMillis()
    val elapsedRealtime = SystemClock.elapsedRealtime()
    val timeFromBoot = currentTimeMillis - elapsedRealtime

    // Convert milliseconds to a Date
    return Date(timeFromBoot)
}

/**
 * Subtracting getUptimeWithoutDeepSleep from this value gives the time spent in deep sleep; 10 h
 * elapsed against 7 h uptime means 3 h asleep.
 */
fun getSystemUptime(): Long {
    return SystemClock.elapsedRealtime() // Time since device boot
}

fun getUptimeWithoutDeepSleep(): Long {
    return SystemClock.uptimeMillis() // Uptime without deep sleep
}

/**
 * Calls the hidden android.os.SystemProperties.get(String) by reflection; it is a static method,
 * so the object passed to invoke is ignored. An unset key comes back as "", and any reflection
 * failure, including restrictions on hidden members, gives "Unknown".
 */
fun getSystemProperty(key: String): String {
    try {
        val systemPropertiesClass = Class.forName("android.os.SystemProperties")
        val getMethod = systemPropertiesClass.getMethod("get", String::class.java)
        return getMethod.invoke(systemPropertiesClass, key) as String
    } catch (e: Exception) {
        // Fallback or exception handling if reflection is blocked or property not available
        return "Unknown"
    }
}

/**
 * Returns the value of the first key in this order whose lookup is non-empty, so ro.build.flavor
 * is preferred over all the rest.
 */
fun getSoftwareChannel(): String {
    // Potential system properties that may indicate software/channel information
    val keys = listOf(
        "ro.build.flavor",     // Build flavor (may contain vendor-specific info)
        "ro.build.version.incremental", // Incremental version of the build
        "ro.build.display.id", // Build display ID
        "ro.product.name",     // Product name, which may include channel info
        "ro.product.device"    // Device name
    )

    for (key in keys) {
        val value = getSystemProperty(key)
        if (value.isNotEmpty()) {
            return value
        }
    }

    return "Unknown"
}

/**
 * Decides with fixed precedence: Wi-Fi (possibly relabelled "Mobile Hotspot"), then Ethernet, then
 * on API 24 and later the cellular generation, else "Unknown". Every branch yields a String even
 * though the declared type is Any. Only SecurityException is caught.
 */
fun getNetworkStatus(context: Context): Any {
    return try {
        when {
            // Check for Wi-Fi connection
            isWiFiConnected(context) -> {
                val ssid = getWiFiSSID(context)
                // getWiFiSSID substitutes "Unknown" for a hidden name, which matches no hotspot
                // pattern and so is reported as plain "Wi-Fi".
                if (ssid != null) {
                    // Check if the Wi-Fi SSID contains any of the potential hotspot names
                    if (isMobileHotspot(ssid)) "Mobile Hotspot" else "Wi-Fi"
                } else {
                    "Wi-Fi"
                }
            }
            // Check for Ethernet connection
            isEthernetConnected(context) -> "Ethernet(LAN)"
            // Available only for Android versions 7.0 and above
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                // A null from getCellularNetworkType means no cellular data network, shown as "Not
                // Available".
                val telephonyNetworkType = getCellularNetworkType(context)
                telephonyNetworkType ?: "Not Available"
            }
            else -> {
                "Unknown"
            }
        }
    } catch (e: SecurityException) {
        e.printStackTrace()
        "Not Available"
    }
}

/**
 * Looks only at the active default network, so Wi-Fi that is connected but not the default reports
 * false.
 */
@SuppressLint("MissingPermission")
private fun isWiFiConnected(context: Context): Boolean {
    return try {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val networkCapabilities =
            connectivityManager.getNetworkCapabilities(network) ?: return false
        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
    } catch (e: SecurityException) {
        e.printStackTrace()
        false
    }
}

/**
 * Looks only at the active default network; a permission failure is treated as not connected.
 */
@SuppressLint("MissingPermission")
private fun isEthernetConnected(context: Context): Boolean {
    return try {
        val connectivityManager =
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = connectivityManager.activeNetwork ?: return false
        val networkCapabilities =
            connectivityManager.getNetworkCapabilities(network) ?: return false
        networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
    } catch (e: SecurityException) {
        e.printStackTrace()
        false
    }
}

/**
 * Reading dataNetworkType needs phone-state permission; without it the result is "Unknown"
 * straight from the catch. NETWORK_TYPE_UNKNOWN becomes null, LTE and NR map to "4G" and "5G", and
 * every other type is "Unknown Cellular".
 */
@SuppressLint("MissingPermission")
private fun getCellularNetworkType(context: Context): String? {
    val networkType = try {
        val telephonyManager =
            context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        telephonyManager.dataNetworkType
    } catch (e: SecurityException) {
        e.printStackTrace()
        return "Unknown"
    }

    return if (networkType == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
        // Network type is unknown, no cellular network connected
        null
    } else {
        try {
            when (networkType) {
                TelephonyManager.NETWORK_TYPE_LTE -> "4G"
                TelephonyManager.NETWORK_TYPE_NR -> "5G"
                else -> {
                  "Unknown Cellular"
                }
            }
        } catch (e: SecurityException) {
            e.printStackTrace()
            "Unknown"
        }
    }
}

/**
 * Matches any of the names as a case-insensitive substring, so "Pixel Android Hotspot 1234" and
 * "IPHONE of Sam" both count as hotspots.
 */
private fun isMobileHotspot(ssid: String): Boolean {
    val hotspotNames = listOf("iPhone", "Android Hotspot", "My Mobile Hotspot","Mobile Hotspot")

    // Check if the SSID matches any known hotspot SSIDs from different platforms
    return hotspotNames.any { ssid.contains(it, ignoreCase = true) }
}

/**
 * The platform returns UTF-8 SSIDs wrapped in double quotes, which are stripped: "\"HomeNet\""
 * becomes HomeNet. When the name is withheld (for example without location permission) the SSID is
 * "<unknown ssid>", which contains "unknown" and becomes "Unknown". Any real SSID containing
 * lowercase "unknown" is reported the same way.
 */
@SuppressLint("MissingPermission")
fun getWiFiSSID(context: Context): String? {
    return try {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        if (wifiInfo.ssid.contains("unknown")) {
            "Unknown"
        } else {
            wifiInfo.ssid?.removePrefix("\"")?.removeSuffix("\"")
        }
    } catch (e: SecurityException) {
        "Unknown"
    }
}

/**
 * Buckets the data network type into generations and returns "Unknown" for types not listed, such
 * as HSPAP, EHRPD or IWLAN. Without READ_PHONE_STATE it returns "Unknown" before touching the
 * telephony service.
 */
fun getNetwork(context: Context): String {
    if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
        != PackageManager.PERMISSION_GRANTED) {
        return "Unknown"
    }
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    return when (telephonyManager.dataNetworkType) {
        TelephonyManager.NETWORK_TYPE_GPRS,
        TelephonyManager.NETWORK_TYPE_EDGE -> "2G"

        TelephonyManager.NETWORK_TYPE_UMTS,
        TelephonyManager.NETWORK_TYPE_CDMA,
        TelephonyManager.NETWORK_TYPE_HSDPA,
        TelephonyManager.NETWORK_TYPE_HSPA,
        TelephonyManager.NETWORK_TYPE_HSUPA,
        TelephonyManager.NETWORK_TYPE_EVDO_0,
        TelephonyManager.NETWORK_TYPE_EVDO_A,
        TelephonyManager.NETWORK_TYPE_EVDO_B -> "3G"

        TelephonyManager.NETWORK_TYPE_LTE -> "4G"

        TelephonyManager.NETWORK_TYPE_NR -> "5G"

        else -> "Unknown"
    }
}

/**
 * Delegates to getSoftwareChannel with no change in behaviour.
 */
fun displaySoftwareChannel(): String {
    return getSoftwareChannel()
}

/**
 * Reports whether the system battery-saver mode is on, not the app's standby bucket.
 */
fun isBatterySaverModeOn(context: Context): Boolean {
    val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
    return powerManager.isPowerSaveMode
}

/**
 * Each value is a raw stream index whose maximum differs per stream and per device, so the three
 * numbers are not directly comparable.
 */
fun getVolumeLevels(context: Context): Map<String, Int> {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    return mapOf(
        "mediaVolume" to audioManager.getStreamVolume(AudioManager.STREAM_MUSIC),
        "callVolume" to audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
        "ringVolume" to audioManager.getStreamVolume(AudioManager.STREAM_RING)
    )
}

/**
 * True when the sensor manager has a default proximity sensor.
 */
fun isProximitySensorAvailable(context: Context): Boolean {
    val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY)
    return proximitySensor != null
}

/**
 * Appends binaryName to each entry and tests only that the resulting path exists, so "su" with
 * "/system/bin/" checks "/system/bin/su". exists() is false when the file is missing or its
 * directory cannot be read, and execute permission is not examined.
 */
fun findBinary(binaryName: String): Boolean {
    val paths = arrayOf(
        "/sbin/",
        "/system/bin/",
        "/system/xbin/",
        "/data/local/xbin/",
        "/data/local/bin/",
        "/system/sd/xbin/",
        "/system/bin/failsafe/",
        "/data/local/",
        "/system/app/Superuser.apk",
        "/sbin/su",
        "/system/bin/su",
        "/system/xbin/su",
        "/data/local/xbin/su",
        "/data/local/bin/su"
    )
    for (path in paths) {
        val file = File(path + binaryName)
        if (file.exists())
            return true
    }
    return false
}

/**
 * Root is inferred only from finding an "su" file through findBinary.
 */
fun isDeviceRooted(): Boolean {
    return findBinary("su")
}

/**
 * From API 26, reports how many SIM slots the phone has and whether slots 0 and 1 are in
 * SIM_STATE_READY; further slots are not examined. A dual-SIM phone with only the first card ready
 * gives count 2, sim1Present true, sim2Present false. Below API 26 the values are zero and false.
 */
fun getSimInfo(context: Context): Map<String, Any> {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        val simCount = telephonyManager.phoneCount
        val isSIM1Available =  simCount>= 1 && telephonyManager.getSimState(0) == TelephonyManager.SIM_STATE_READY
        val isSIM2Available = simCount >= 2 && telephonyManager.getSimState(1) == TelephonyManager.SIM_STATE_READY
        mapOf(
            "count" to simCount,
            "sim1Present" to isSIM1Available,
            "sim2Present" to isSIM2Available
        )
    } else {
        mapOf("count" to 0, "sim1Present" to false, "sim2Present" to false)
    }
}

/**
 * Builds one map per active subscription; without phone-state permission the subscription and
 * telephony calls throw a SecurityException, which is not caught here.
 */
@SuppressLint("MissingPermission")
@RequiresApi(Build.VERSION_CODES.LOLLIPOP_MR1)
fun getSimDetails(context: Context): List<Map<String, Any?>> {
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    val subscriptionManager = context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE) as SubscriptionManager

    val simList = mutableListOf<Map<String, Any?>>()

    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){
        val subscriptionInfoList = subscriptionManager.activeSubscriptionInfoList
        if (subscriptionInfoList != null) {
            for (subscriptionInfo in subscriptionInfoList) {
                // simSlotIndex is 0-based, so the first physical slot is reported as slot 1.
                val slotNumber = subscriptionInfo.simSlotIndex + 1 // 1-based SIM slot
                // Each newer telephony call is made only from the API level that has it; below
                // that the value comes from the subscription itself or is null.
                val simManager = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) telephonyManager.createForSubscriptionId(subscriptionInfo.subscriptionId) else telephonyManager
                val carrierName = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) simManager.simCarrierIdName else null
                val operatorName = simManager.simOperatorName
                val isDataEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) simManager.isDataEnabled else null
                // Below API 29 the roaming flag comes from the subscription record, where
                // DATA_ROAMING_ENABLE means roaming is allowed.
                val isRoamingEnabled = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) simManager.isDataRoamingEnabled else subscriptionInfo.dataRoaming == SubscriptionManager.DATA_ROAMING_ENABLE

                val simInfoMap: Map<String, Any?> = mapOf(
                    "slot" to slotNumber,
                    "carrierName" to carrierName,
                    "operatorName" to operatorName,
                    "isDataEnabled" to isDataEnabled,
                    "isDataRoamingEnabled" to isRoamingEnabled
                )
                simList.add(simInfoMap)
            }
        }
    }else{
        val simInfoMap: Map<String, Any?> = mapOf(
            "slot" to if (telephonyManager.getSimState(0) == TelephonyManager.SIM_STATE_READY) 1 else if (telephonyManager.getSimState(1) == TelephonyManager.SIM_STATE_READY) 2 else 0, // 1-based SIM slot, 0 if none ready
            "carrierName" to telephonyManager.simCarrierIdName,
            "operatorName" to telephonyManager.simOperatorName,
            "isDataEnabled" to telephonyManager.isDataEnabled,
            "isDataRoamingEnabled" to telephonyManager.isDataRoamingEnabled
        )
        simList.add(simInfoMap)
    }
    return simList
}

/**
 * On API 26 and later the serial is read only with READ_PHONE_STATE granted, otherwise a fixed
 * message is returned. A SecurityException from getSerial switches to the ANDROID_ID setting, and
 * any other failure returns a fixed error string.
 */
@SuppressLint("HardwareIds")
@Suppress("DEPRECATION")
fun getDeviceSerialNumber(context: Context): String {
    return try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                Build.getSerial()
            } else {
                "Permission not granted"
            }
        } else {
            Build.SERIAL
        }
    } catch (e: SecurityException) {
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
    } catch (e: Exception) {
        "Error retrieving identifier"
    }
}

/**
 * Same result as String.encode: UTF-8 bytes in Base64 with DEFAULT flags, including the trailing
 * newline.
 */
fun btoa(input: String): String {
    // Converting the input string to its byte representation
    val byteArray = input.toByteArray(Charsets.UTF_8)
    // Base64 encoding
    return Base64.encodeToString(byteArray, Base64.DEFAULT)
}

@RequiresApi(Build.VERSION_CODES.GINGERBREAD)
fun getTutSenseIdentifier(context: Context, key: String): String? {
    // Entries are stored under the Base64 of their key, so a value written under a plain key is
    // not found; a missing entry yields "".
    val prefs = context.getSharedPreferences("SensePrefs", Context.MODE_PRIVATE)
    val encodedKey = btoa(key)
    return prefs.getString(encodedKey,"")
}

/**
 * True only when a presentation display exists and detectVirtualDisplays reports nothing. An
 * installed sharing app from the list therefore makes this false even while a presentation display
 * is present.
 */
fun isScreenBeingMirrored(context: Context,screenSharingAppsList: List<SharingApp>): Boolean {
    val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    val displays = displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)
    return (!detectVirtualDisplays(context,screenSharingAppsList) && displays.isNotEmpty())
}

/**
 * A display counts when its name contains "screencap", or when any listed sharing app is
 * installed. The app test does not depend on the display and runs again for each one, so with at
 * least one display an installed listed app alone gives true.
 */
fun detectVirtualDisplays(context: Context,screenSharingAppsList: List<SharingApp>): Boolean {
    val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    val displays = displayManager.displays
    var isVirtualDisplayDetected = false

    for (display in displays) {
        val displayName = display.name
        if (displayName.contains("screencap") || screenSharingAppsDetection(context,screenSharingAppsList)) {
           isVirtualDisplayDetected = true
        }
    }
    return isVirtualDisplayDetected
}

fun isAppInstalled(context: Context, packageName: String): Boolean {
    return try {
        // On API 30 and later the lookup sees only packages this app is allowed to query, so a
        // package hidden by visibility rules reads as not installed.
        context.packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

fun getAppIcon(context: Context, packageName: String): Drawable {
    return try {
        // Get the application icon using its package name
        val packageManager = context.packageManager
        packageManager.getApplicationIcon(packageName)
    } catch (e: PackageManager.NameNotFoundException) {
        // If the package name is not found, return this app's own icon
        e.printStackTrace()
        // Falls back to this app's own icon so callers always get a Drawable for an unknown
        // package.
        context.packageManager.getApplicationIcon(context.packageName)
    }
}

/**
 * A list entry counts only when its identifier and app_name are both non-empty and the package is
 * installed; the collected names are used only to decide the Boolean.
 */
fun screenSharingAppsDetection(context: Context,screenSharingAppsList: List<SharingApp>):Boolean{
    val installedApps = mutableListOf<CharSequence>()
    for (screenSharingApp in screenSharingAppsList){
        val packageName = screenSharingApp.identifier
        val appName =  screenSharingApp.app_name
        if (packageName.isNotEmpty() && isAppInstalled(context, packageName) && appName.isNotEmpty()) {
            installedApps.add(appName)
        }
    }
    return installedApps.isNotEmpty()
}

/**
 * Unlike screenSharingAppsDetection, an entry with an empty app_name is still added when its
 * package is installed. The result lists the app names in list order, or is empty when none is
 * installed.
 */
fun screenSharingAppsDetectionList(context: Context,screenSharingAppsList: List<SharingApp>):List<String?>{
    var anyAppInstalled = false
    val installedApps = ArrayList<String?>()
    for (screenSharingApp in screenSharingAppsList){
        val packageName = screenSharingApp.identifier
        val appName =  screenSharingApp.app_name
        if (packageName.isNotEmpty() && isAppInstalled(context, packageName)){
            anyAppInstalled = true
            installedApps.add(appName)
        }
    }
    return if (anyAppInstalled) installedApps else emptyList()
}

/**
 * Without either permission, this asks for both and returns placeholders. The result after the
 * request is not waited for, so a later call returns the real data once they are granted.
 */
@Suppress("DEPRECATION")
fun checkCurrentWifiSecurity(activity: Activity): Map<String, String?> {
    // Permission results arrive in the activity's onRequestPermissionsResult with this request
    // code.
    val ACCESS_WIFI_STATE_REQUEST_CODE = 101

    // Both location and Wi-Fi state permissions must be held, since the platform withholds the
    // SSID and scan results without location access.
    if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
        || ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_WIFI_STATE) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_WIFI_STATE), ACCESS_WIFI_STATE_REQUEST_CODE)
        return mapOf(
            "SSID" to "Permission Denied",
            "BSSID" to "Permission Denied",
            "Security" to "Permission Denied",
            "Capabilities" to "Permission Denied"
        )
    }

    val wifiManager = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    // connectionInfo describes the current Wi-Fi connection; its SSID reads as "<unknown ssid>"
    // when the platform hides it or no network is joined.
    val wifiInfo = wifiManager.connectionInfo

    val networkSSID = wifiInfo.ssid?.replace("\"","")
    if(networkSSID=="<unknown ssid>"){
        return mapOf(
            "SSID" to "Unknown",
            "BSSID" to "Unknown",
            "Security" to "Unknown",
            "Capabilities" to "Unknown"
        )
    }else{
        val bssid = wifiInfo.bssid

        // scanResults is the last cached scan; no new scan is started, so the list can be stale or
        // empty.
        val scanResults = wifiManager.scanResults

        // Match on the BSSID without its last octet
        val bssidPrefix = bssid.substring(0, bssid.lastIndexOf(":"))

        // With connected BSSID "aa:bb:cc:dd:ee:01" the prefix "aa:bb:cc:dd:ee" also matches
        // "aa:bb:cc:dd:ee:02", and the first such entry in scan order decides.
        val currentResult = scanResults.find { it.BSSID.startsWith(bssidPrefix) }

        currentResult?.let {
            val capabilities = it.capabilities
            // Capability strings look like "[WPA2-PSK-CCMP][ESS]" and are tested by substring, so
            // "WPA" already covers the WPA2 and WPA3 tags; "[ESS]" alone is reported as open.
            val isSecure = capabilities.contains("WEP") || capabilities.contains("WPA") ||
                    capabilities.contains("WPA2") || capabilities.contains("WPA3")

            return mapOf(
                "SSID" to networkSSID,
                "BSSID" to bssid,
                "Security" to if (isSecure) "Secured (Password Required)" else "Open (No Password)",
                "Capabilities" to it.capabilities
            )
        } ?: run {
            return mapOf(
                "SSID" to "Unknown",
                "BSSID" to "Unknown",
                "Security" to "Unknown",
                "Capabilities" to "Unknown"
            )
        }

    }
}

/**
 * Unlike checkCurrentWifiSecurity it checks no permissions, matches the BSSID exactly and also
 * accepts "SAE". An unknown SSID or no matching scan entry gives false.
 */
fun checkCurrentWifiSecurityStatus(context: Context): Boolean {
    val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
    val wifiInfo = wifiManager.connectionInfo
    val networkSSID = wifiInfo.ssid?.replace("\"", "")
    return if (networkSSID == "<unknown ssid>") {
       false
    } else {
        val bssid = wifiInfo.bssid
        val scanResults = wifiManager.scanResults
        val currentResult = scanResults.find { it.BSSID == bssid }
        currentResult?.let {
            val capabilities = it.capabilities
            capabilities.contains("WEP")
                    || capabilities.contains("WPA")
                    || capabilities.contains("WPA2")
                    || capabilities.contains("WPA3")
                    || capabilities.contains("SAE")
        } ?: false
    }
}

/**
 * Describes every network in the last cached scan, but entries are added only on API 33 and later,
 * where wifiSsid exists, so older versions get an empty list. Each entry is the toString of a map,
 * not JSON. A SecurityException gives null rather than an empty list.
 */
@Suppress("DEPRECATION")
fun getWifiDetails(context: Context): List<String>? {
    return try {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val scanResults = wifiManager.scanResults
        val wifiDetails = mutableListOf<String>()
        for (result in scanResults) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                val capabilities = result.capabilities
                // Substring tests on the capability string, the same rule as
                // checkCurrentWifiSecurity.
                val isSecure = capabilities.contains("WEP")
                    || capabilities.contains("WPA")
                    || capabilities.contains("WPA2")
                    || capabilities.contains("WPA3")
                val wifiInfo: String = mapOf(
                    "Wifi Ssid" to result.wifiSsid,
                    "BSSID" to result.BSSID,
                    "Signal Level" to result.level,
                    "Frequency" to result.frequency,
                    "Capabilities" to result.capabilities,
                    "Timestamp" to result.timestamp,
                    "Frequency 1" to result.centerFreq0,
                    "Frequency 2" to result.centerFreq1,
                    "Channel Width" to result.channelWidth,
                    "Wifi Standard" to result.wifiStandard,
                    "Passpoint Network" to result.isPasspointNetwork,
                    "Security" to isSecure,
                ).toString()
                wifiDetails.add(wifiInfo)
            }
            }
        wifiDetails
    } catch (e: SecurityException) {
        null
    }
}

/**
 * Decides whether the biometric set counts as changed and keeps a key in step. When available and
 * no key exists, the first run with "key_created" unset reports a change, stores the flag and
 * creates the key; later runs just recreate the key. When a key exists, isFingerprintChanged
 * decides, and a change deletes and recreates it. A later call with nothing changed therefore
 * reports false.
 */
fun fingerprintFn(context: Context): Map<String, Boolean> {
    val fp = FingerprintStatus(context)
    val pref = context.getSharedPreferences("biometric_prefs", Context.MODE_PRIVATE)
    val isKeyAlreadyCreated = pref.getBoolean("key_created",false)
    var isBioChanged = false
    if (fp.isFingerprintAvailable()) {
        if(!fp.doesKeyExist()){
            if(!isKeyAlreadyCreated){
                isBioChanged = true
                // apply writes the flag asynchronously; the in-memory preferences are already
                // updated for the next read in this process.
                pref.edit().putBoolean("key_created",true).apply()
            }
            fp.createKey()
        }else{
            isBioChanged = fp.isFingerprintChanged()
            if (isBioChanged) {
                fp.deleteKey()
                fp.createKey()
            }
        }
    }

    // Availability is read again here, after any key work above, rather than reused from the first
    // check.
    return mapOf("isEnabled" to fp.isFingerprintAvailable(),"isChanged" to isBioChanged)
}

/**
 * Every option becomes an Intent extra under a key equal to its parameter name, so the activity
 * reading them must use the same strings. The Intent is queued through UiQueueManager.enqueue
 * rather than started directly.
 */
fun showUi(
    context: Context,
    identifier: String,
    containerIcon: String,
    buttons: JSONArray,
    headingLabel: String,
    headingColor: String,
    contentLabel: String,
    contentColor: String,
    showView: String,
    bgColor: String,
    borderRadius: String,
    padding: String,
    spacing: String,
    overlaySkip: Boolean = false,
    showSkip: Boolean = false,
    showClose: Boolean = false,         // show Close App button
    skipText: String = "Skip",          // customizable skip button text
    closeText: String = "Close App",     // customizable close button text
    skipBgColor: String,
    skipTextColor: String,
    skipRadius: String,
    skipAction: String,
    skipPadding: String,
    closeBgColor: String,
    closeTextColor: String,
    closeRadius: String,
    closeAction: String,
    closePadding: String
) {
    // The context is passed as an Activity when it is one and as null otherwise.
    val intent = Intent(context as? Activity, UiActivity::class.java).apply {
        putExtra("identifier",identifier)
        putExtra("headingLabel", headingLabel)
        putExtra("headingColor", headingColor)
        putExtra("contentLabel", contentLabel)
        putExtra("contentColor", contentColor)
        putExtra("showView", showView)
        putExtra("bgColor", bgColor)
        putExtra("borderRadius", borderRadius)
        putExtra("padding", padding)
        putExtra("spacing", spacing)
        putExtra("overlaySkip", overlaySkip)
        putExtra("showSkip", showSkip)
        putExtra("showClose", showClose)
        putExtra("skipText", skipText)
        putExtra("closeText", closeText)
        putExtra("skipBgColor", skipBgColor)
        putExtra("skipTextColor", skipTextColor)
        putExtra("skipRadius", skipRadius)
        putExtra("skipAction", skipAction)
        putExtra("skipPadding", skipPadding)
        putExtra("closeBgColor", closeBgColor)
        putExtra("closeTextColor", closeTextColor)
        putExtra("closeRadius", closeRadius)
        putExtra("closeAction", closeAction)
        putExtra("closePadding", closePadding)
        putExtra("containerIcon",containerIcon)
    }
    UiQueueManager.enqueue(context, intent)
}


/**
 * Same extras as showUi plus the sharing app list, serialized by Gson to a JSON string under
 * "sharingAppList"; the reader must deserialize it back into SharingApp objects.
 */
fun showUiScreenSharingApps(
    context: Context,
    sharingAppList: List<SharingApp>,
    identifier: String,
    containerIcon: String,
    buttons: JSONArray,
    headingLabel: String,
    headingColor: String,
    contentLabel: String,
    contentColor: String,
    showView: String,
    bgColor: String,
    borderRadius: String,
    padding: String,
    spacing: String,
    overlaySkip: Boolean = false,
    showSkip: Boolean = false,
    showClose: Boolean = false,         // show Close App button
    skipText: String = "Skip",          // customizable skip button text
    closeText: String = "Close App",    // customizable close button text
    skipBgColor: String,
    skipTextColor: String,
    skipRadius: String,
    skipAction: String,
    skipPadding: String,
    closeBgColor: String,
    closeTextColor: String,
    closeRadius: String,
    closeAction: String,
    closePadding: String,
) {
    val gson = Gson()
    val serializedList = gson.toJson(sharingAppList)
    val intent = Intent(context as? Activity, UiActivity::class.java).apply {
        putExtra("identifier",identifier)
        putExtra("headingLabel", headingLabel)
        putExtra("headingColor", headingColor)
        putExtra("contentLabel", contentLabel)
        putExtra("contentColor", contentColor)
        putExtra("showView", showView)
        putExtra("bgColor", bgColor)
        putExtra("borderRadius", borderRadius)
        putExtra("padding", padding)
        putExtra("spacing", spacing)
        putExtra("overlaySkip", overlaySkip)
        putExtra("showSkip", showSkip)
        putExtra("showClose", showClose)
        putExtra("skipText", skipText)
        putExtra("closeText", closeText)
        putExtra("skipBgColor", skipBgColor)
        putExtra("skipTextColor", skipTextColor)
        putExtra("skipRadius", skipRadius)
        putExtra("skipAction", skipAction)
        putExtra("skipPadding", skipPadding)
        putExtra("closeBgColor", closeBgColor)
        putExtra("closeTextColor", closeTextColor)
        putExtra("closeRadius", closeRadius)
        putExtra("closeAction", closeAction)
        putExtra("closePadding", closePadding)
        putExtra("sharingAppList",serializedList)
        putExtra("containerIcon",containerIcon)
    }
    UiQueueManager.enqueue(context, intent)
}

/**
 * Each entry is a map with "name" for display and "package" for the package identifier.
 */
private val remoteAccessApps = listOf(
    mapOf("name" to "AnyDesk", "package" to "com.anydesk.anydeskandroid"),
    mapOf("name" to "TeamViewer", "package" to "com.teamviewer.teamviewer.market.mobile"),
    mapOf("name" to "Remote Desktop 8", "package" to "com.microsoft.rdc.android"),
    mapOf("name" to "AirDroid", "package" to "com.sand.airdroid"),
    mapOf("name" to "AirMirror", "package" to "com.airmirror.control"),
    mapOf("name" to "Splashtop Personal", "package" to "com.splashtop.remote.pad.v2"),
    mapOf("name" to "RealVNC Viewer", "package" to "com.realvnc.viewer.android"),
    mapOf("name" to "ApowerMirror", "package" to "com.apowersoft.mirror"),
    mapOf("name" to "Vysor", "package" to "com.koushikdutta.vysor"),
    mapOf("name" to "RemotePC Viewer", "package" to "com.prosoft.remotePC"),
    mapOf("name" to "Unified Remote", "package" to "com.Relmtech.Remote"),
    mapOf("name" to "Samsung Flow", "package" to "com.samsung.android.galaxycontinuity"),
    mapOf("name" to "Awesun Remote Desktop", "package" to "com.aweray.awesun"),
    mapOf("name" to "Zoho Assist", "package" to "com.zoho.assist.agent"),
    mapOf("name" to "Avica Remote Desktop", "package" to "com.avica.avica"),
)

private val meetingApps = listOf(
    mapOf("name" to "Zoom", "package" to "us.zoom.videomeetings"),
    mapOf("name" to "Microsoft Teams", "package" to "com.microsoft.teams"),
    mapOf("name" to "Skype for Business", "package" to "com.microsoft.office.lync15"),
    mapOf("name" to "Chrome Remote", "package" to "com.google.chromeremotedesktop"),
    mapOf("name" to "Join.me", "package" to "com.logmein.joinme"),
    mapOf("name" to "Slack", "package" to "com.Slack"),
    mapOf("name" to "Webex", "package" to "com.cisco.webex.meetings"),
)

/**
 * Built once when the file is initialized, with the remote-access entries first and the meeting
 * entries after them.
 */
private val allApps = remoteAccessApps + meetingApps

/**
 * These accessors return the shared lists themselves; they are read-only Kotlin lists, so callers
 * cannot change them through this reference.
 */
fun getRemoteAccessApps(): List<Map<String, String>> = remoteAccessApps

fun getMeetingApps(): List<Map<String, String>> = meetingApps

fun getAllApps(): List<Map<String, String>> = allApps

/**
 * Any non-zero AIRPLANE_MODE_ON value counts as on; a missing value reads as 0.
 */
fun isAirplaneModeOn(context: Context): Boolean {
    return Settings.Global.getInt(context.contentResolver, Settings.Global.AIRPLANE_MODE_ON, 0) != 0
}

/**
 * Groups non-system apps by the friendly name of each of the nine permissions they both request
 * and currently hold. An app granted CAMERA and RECORD_AUDIO appears under "Camera" and under
 * "Microphone". Apps requesting no permissions are skipped, updated system apps keep FLAG_SYSTEM
 * and are excluded, and only packages visible to this app are listed.
 */
fun getAppsByPermission(context: Context): Map<String, List<Map<String, String>>> {
    val appsMap = mutableMapOf<String, MutableList<Map<String, String>>>()
    val packageManager: PackageManager = context.packageManager
    // GET_PERMISSIONS is needed so that requestedPermissions is filled in; without it that field
    // is null and every package would be skipped.
    val packages: List<PackageInfo> = packageManager.getInstalledPackages(PackageManager.GET_PERMISSIONS)
    val permissions = listOf(
        Manifest.permission.CAMERA,
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.READ_CONTACTS,
        Manifest.permission.READ_PHONE_STATE,
        Manifest.permission.SEND_SMS,
        Manifest.permission.READ_CALENDAR,
        Manifest.permission.RECORD_AUDIO,
        Manifest.permission.READ_CALL_LOG
    )

    for (packageInfo: PackageInfo in packages) {
        val requestedPermissions = packageInfo.requestedPermissions ?: continue
        val appName = packageInfo.applicationInfo?.loadLabel(packageManager).toString()
        val packageName = packageInfo.packageName

        permissions.forEach { permission ->
            val applicationInfo = packageInfo.applicationInfo
            if (applicationInfo != null && applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0) {
                if (requestedPermissions.contains(permission) &&
                    packageManager.checkPermission(permission, packageName) == PackageManager.PERMISSION_GRANTED) {
                    val permissionName = permissionName(permission)
                    val appInfoMap = mapOf(
                        "name" to appName,
                        "packageName" to packageName
                    )
                    // getOrPut creates a list for a permission name the first time it is seen, so
                    // the map never holds a key whose list is empty.
                    appsMap.getOrPut(permissionName) { mutableListOf() }.add(appInfoMap)
                }
            }
        }
    }
    return appsMap.filterValues { it.isNotEmpty() }
}

/**
 * The nine permissions checked in getAppsByPermission map to short labels; any other string is
 * returned unchanged.
 */
fun permissionName(permission: String): String {
    return when (permission) {
        Manifest.permission.CAMERA -> "Camera"
        Manifest.permission.ACCESS_FINE_LOCATION -> "Location"
        Manifest.permission.READ_EXTERNAL_STORAGE -> "Storage"
        Manifest.permission.READ_CONTACTS -> "Contacts"
        Manifest.permission.READ_PHONE_STATE -> "Telephone"
        Manifest.permission.SEND_SMS -> "SMS"
        Manifest.permission.READ_CALENDAR -> "Calendar"
        Manifest.permission.RECORD_AUDIO -> "Microphone"
        Manifest.permission.READ_CALL_LOG -> "Call Logs"
        else -> permission
    }
}

/**
 * Reads the device-unique-ID property of the DRM scheme with this UUID and returns it as Base64
 * without line breaks. An unsupported scheme or any other failure gives null.
 */
@RequiresApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
fun getMediaDrmId(): String? {
    val WIDEVINE_UUID = UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)
    return try {
        val wvDrm = MediaDrm(WIDEVINE_UUID)
        val wideVineId = wvDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
        Base64.encodeToString(wideVineId, Base64.NO_WRAP)
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

/**
 * canAuthenticate reports success only when suitable hardware exists and a biometric is enrolled,
 * so a device with only a weak biometric enrolled returns "Class 2", and one with nothing enrolled
 * returns "Not Available".
 */
@RequiresApi(Build.VERSION_CODES.M)
@SuppressLint("RestrictedApi")
fun checkBiometricStrength(context: Context): String {
    val biometricManager = BiometricManager.from(context)
    val strongResult = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG)
    val weakResult = biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
    return when {
        strongResult == BiometricManager.BIOMETRIC_SUCCESS -> "Class 3"
        weakResult == BiometricManager.BIOMETRIC_SUCCESS -> "Class 2"
        else -> "Not Available"
    }
}

/**
 * Reports declared hardware features only, not enrollment. Face support is read from API 29 on and
 * is false below that.
 */
@RequiresApi(Build.VERSION_CODES.P)
@SuppressLint("InlinedApi")
fun checkBiometricHardware(context: Context): Map<String, Boolean> {
    val packageManager = context.packageManager
    val hasFingerprint = packageManager.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)
    val hasFaceRecognition = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        packageManager.hasSystemFeature(PackageManager.FEATURE_FACE)
    } else {
        false
    }
    return mapOf(
        "hasFingerprint" to hasFingerprint,
        "hasFace" to hasFaceRecognition
    )
}

/**
 * Hashes the encoded bytes of the first current signing certificate with SHA-256 and
 * Base64-encodes the 32-byte digest, giving 44 characters. signingInfo needs API 28, so on older
 * versions or any failure the result is null.
 */
fun getAppChecksum(context: Context): String? {
    return try {
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        val signatures = packageInfo.signingInfo!!.apkContentsSigners
        val md = MessageDigest.getInstance("SHA-256")
        val digest = md.digest(signatures[0].toByteArray())
        Base64.encodeToString(digest, Base64.NO_WRAP)
    } catch (e: Exception) {
        null
    }
}

/**
 * Returns this process's total PSS and total private dirty memory, both in kB as reported by
 * getProcessMemoryInfo, as (first, second).
 */
fun getAppMemoryUsage(context: Context): Pair<Long, Long> {
    val activityManager =
        context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    val memoryInfo = ActivityManager.MemoryInfo()
    activityManager.getMemoryInfo(memoryInfo)
    val pid = android.os.Process.myPid()
    val memoryInfoArray =
        activityManager.getProcessMemoryInfo(intArrayOf(pid))
    val totalMem = memoryInfoArray[0].totalPss.toLong()
    val privateDirty = memoryInfoArray[0].totalPrivateDirty.toLong()
    return Pair(totalMem, privateDirty)
}

/**
 * Covers the native heap only, not the managed heap; each value is bytes divided by 1024 with
 * truncation, so 1,536,000 bytes shows as 1500 KB.
 */
fun getHeapStats(): String{
    val allocated = Debug.getNativeHeapAllocatedSize() / 1024 // in KB
    val free = Debug.getNativeHeapFreeSize() / 1024 // in KB
    val total = Debug.getNativeHeapSize() / 1024 // in KB
    return "Used: $allocated KB, Free: $free KB, Total: $total KB"
}

/**
 * Writable means the primary shared storage is mounted read-write.
 */
fun isExternalStorageWritable(): Boolean {
    val state = Environment.getExternalStorageState()
    return Environment.MEDIA_MOUNTED == state
}

/**
 * Readable also accepts a read-only mount.
 */
fun isExternalStorageReadable(): Boolean {
    val state = Environment.getExternalStorageState()
    return Environment.MEDIA_MOUNTED == state || Environment.MEDIA_MOUNTED_READ_ONLY == state
}

/**
 * Lists every sensor the manager reports, including several of the same type, each reduced to
 * name, type and vendor.
 */
fun getAvailableSensors(context: Context): List<Map<String, Any>>{
    val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val sensorList = sensorManager.getSensorList(Sensor.TYPE_ALL)
    val sensorInfoList = mutableListOf<Map<String, Any>>()
    for (sensor: Sensor in sensorList) {
        val sensorInfo = mapOf(
            "name" to sensor.name,
            "type" to sensor.type,
            "vendor" to sensor.vendor
        )
        sensorInfoList.add(sensorInfo)
    }
    return sensorInfoList
}

/**
 * Computed once on first access, from appContext rather than a caller's context, and then kept, so
 * apps installed or removed later in the process are not reflected. GET_UNINSTALLED_PACKAGES also
 * includes packages uninstalled with their data kept.
 */
@Suppress("DEPRECATION")
private val installedApps: List<ApplicationInfo> by lazy {
    appContext.packageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES)
}

/**
 * Estimates the last reset as the earliest first-install time among apps whose package name or
 * installer matches the listed vendor markers. Install times below the fixed threshold are
 * skipped. The result is a UTC timestamp in the pattern below, or "" when nothing qualifies or the
 * scan throws.
 */
fun isFactoryResetDetected(context: Context): String {
    val installTimestamps = mutableListOf<Long>()
    return try {
        val pm = context.packageManager
        for (appInfo in installedApps) {
            // A package that cannot be resolved any more is skipped rather than ending the scan.
            val appPackageInfo: PackageInfo = try {
                pm.getPackageInfo(appInfo.packageName, 0)
            } catch (e: Exception) {
                // Ignore if package name is not found
                continue
            }

            // Get the installer package name
            val installerPackageName: String? = try {
                // Preinstalled packages usually have a null installer, which matches no installer
                // pattern; a failed lookup becomes "Unknown", which matches none either.
                pm.getInstallerPackageName(appPackageInfo.packageName)
            } catch (e: Exception) {
                "Unknown"
            }
            val installTime: Long = appPackageInfo.firstInstallTime
            val packageName = appPackageInfo.packageName


            if (installTime < 1503273600000) continue

            // Vendor and Google packages like Xiaomi
            val isSystemApp = packageName.contains("xiaomi", ignoreCase = true)
                    || packageName.contains("com.miui", ignoreCase = true)
                    || packageName.contains("com.mi.global", ignoreCase = true)
                    || packageName.contains("com.google", ignoreCase = true)

            // Apps installed from system sources (e.g., Google Play Store)
            val isSystemInstaller = installerPackageName?.contains("com.android.vending") == true ||  // Installed by Google Play Store
                    installerPackageName?.contains("com.xiaomi") == true ||         // Xiaomi system apps
                    installerPackageName?.contains("com.facebook") == true           // Common list of trusted sources

            val isTrustedInstaller = installerPackageName?.contains("com.samsung") == true // Samsung Galaxy Store

            // Only system apps and apps from trusted installers are used to date the last reset
            if (isSystemApp || isSystemInstaller || isTrustedInstaller) {
                installTimestamps.add(installTime)
            }
        }
        // minOrNull gives null for an empty list, which selects the "" result below.
        val oldestInstallTime = installTimestamps.minOrNull()
        if (oldestInstallTime != null) {
            val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault())
            // The pattern writes a literal 'Z', which is only correct because the formatter is set
            // to UTC here.
            dateFormat.timeZone = TimeZone.getTimeZone("UTC")
            dateFormat.format(Date(oldestInstallTime))
        } else {
            ""
        }
    }catch (e: Exception){
        e.printStackTrace()
        ""
    }
}

/**
 * Reads the cached installedApps list and keeps apps whose installer is known and is not
 * com.android.vending. Preinstalled apps with a null installer are therefore left out. A label
 * that cannot be read is replaced by the package name.
 */
fun getAllInstalledApps(context: Context): List<Map<String, String>> {
    val pm = context.packageManager
    val appsList = mutableListOf<Map<String, String>>()
    for (appInfo in installedApps) {
        val packageName = appInfo.packageName

        // Get the installer package name
        val installerPackageName: String? = try {
            pm.getInstallerPackageName(packageName)
        } catch (e: Exception) {
            "Unknown"
        }
        if (installerPackageName != null && installerPackageName != "com.android.vending") {
            val appName: String = try {
                pm.getApplicationLabel(appInfo).toString()
            } catch (e: Exception) {
                packageName
            }
            appsList.add(
                mapOf(
                    "packageNameId" to packageName,
                    "appName" to appName
                )
            )
        }
    }
    return appsList
}

/**
 * Includes apps with either FLAG_SYSTEM or FLAG_UPDATED_SYSTEM_APP; a failed query returns the
 * empty list.
 */
fun getSystemApps(context: Context): List<Map<String,String>> {
    val pm = context.packageManager
    val systemApps = mutableListOf<Map<String,String>>()

    val installedApps = try {
        pm.getInstalledApplications(PackageManager.GET_META_DATA)
    }catch (e:Exception){
        e.printStackTrace()
        return systemApps
    }

    for (appInfo in installedApps) {
        if ((appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0) || (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0)) {
            val appName = try {
                pm.getApplicationLabel(appInfo).toString()
            } catch (e: Exception) {
                appInfo.packageName
            }
            systemApps.add(
                mapOf(
                    "packageName" to appInfo.packageName,
                    "appName" to appName
                )
            )
        }
    }
    return systemApps
}
/**
 * Keeps apps with FLAG_SYSTEM clear; unlike the neighbouring functions, a failing query is not
 * caught here.
 */
fun getUserApps(context: Context):List<Map<String,String>>{
    val pm = context.packageManager
    val userApps = mutableListOf<Map<String,String>>()
    val installedApps = pm.getInstalledApplications(PackageManager.GET_META_DATA)
    for (appInfo in installedApps){
        if(appInfo.flags and ApplicationInfo.FLAG_SYSTEM == 0){
            val appName = try{
                pm.getApplicationLabel(appInfo).toString()
            }catch (e:Exception){
                appInfo.packageName
            }
            userApps.add(
                mapOf(
                    "packageName" to appInfo.packageName,
                    "appName" to appName
                )
            )
        }
    }
    return userApps
}

/**
 * Skips the "android" package and system apps, then flags an app when it is debuggable or when its
 * installer is known and contains "packageinstaller" or "filemanager", or its package name
 * contains "netmirror". A sideloaded match is typed "sideloaded" even if also debuggable; a
 * debuggable app from an unflagged installer is typed "debug".
 */
fun getUntrustedApps(context: Context):List<Map<String,String>>{
    val pm = context.packageManager
    val untrustedApps  = mutableListOf<Map<String,String>>()
    val installedApps = try {
        pm.getInstalledApplications(PackageManager.GET_META_DATA)
    } catch (e: Exception) {
        e.printStackTrace()
        return untrustedApps
    }

    for (appInfo in installedApps) {
        val packageName = appInfo.packageName
        if (packageName == "android"){
            continue
        }
        val installerPackage: String? = try {
            pm.getInstallerPackageName(packageName)
        } catch (e: Exception) {
            null // Default to null if the installer can't be determined
        }
        val appName = try {
            pm.getApplicationLabel(appInfo).toString()
        } catch (e: Exception) {
            packageName // Fallback to package name if label can't be retrieved
        }

        // Filter out system apps
        val isSystemApp = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0) ||
                (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0)
        if (isSystemApp) continue

        // The package-name test sits inside let, so it only runs when an installer is known; with
        // a null installer the whole expression is null and compares unequal to true.
        val isUntrustedSource = installerPackage?.let {
            it.contains("packageinstaller", ignoreCase = true) ||
                    it.contains("filemanager", ignoreCase = true) ||
                    packageName.contains("netmirror",ignoreCase = true)
        } == true

        val isDebuggable = (appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        if (isUntrustedSource || isDebuggable) {
            untrustedApps.add(
                mapOf(
                    "packageName" to packageName,
                    "appName" to appName,
                    "installer" to (installerPackage ?: "unknown"),
                    "debuggable" to isDebuggable.toString(),
                    "type" to if (isUntrustedSource) "sideloaded" else "debug"
                )
            )
        }
    }

    return untrustedApps
}

/**
 * Applies the same criteria as getUntrustedApps and wraps each match as SharingApp with the
 * package name, the string "unknown" and the label, in that argument order.
 */
fun unknownAppsList(context: Context):List<SharingApp>{
    val unknownApps = mutableListOf<SharingApp>()
    val pm = context.packageManager
    val installedApps = try {
        pm.getInstalledApplications(PackageManager.GET_META_DATA)
    } catch (e: Exception) {
        e.printStackTrace()
        return unknownApps
    }

    for (appInfo in installedApps) {
        val packageName = appInfo.packageName
        if (packageName == "android"){
            continue
        }
        val installerPackage: String? = try {
            pm.getInstallerPackageName(packageName)
        } catch (e: Exception) {
            null // Default to null if the installer can't be determined
        }
        val appName = try {
            pm.getApplicationLabel(appInfo).toString()
        } catch (e: Exception) {
            packageName // Fallback to package name if label can't be retrieved
        }

        // Filter out system apps
        val isSystemApp = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0) ||
                (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0)
        if (isSystemApp) continue

        val isUntrustedSource = installerPackage?.let {
            it.contains("packageinstaller", ignoreCase = true) ||
                    it.contains("filemanager", ignoreCase = true) ||
                    packageName.contains("netmirror",ignoreCase = true)
        } == true

        val isDebuggable = (appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        if (isUntrustedSource || isDebuggable) {
            unknownApps.add(
                SharingApp(packageName,"unknown",appName)
            )
        }
    }

    return unknownApps
}

/**
 * Applies the same criteria as getUntrustedApps but returns only the labels, so two matches
 * sharing a label both appear.
 */
fun unknownApps(context: Context): List<String> {
    val unknownApps = mutableListOf<String>()
    val pm = context.packageManager
    val installedApps = try {
        pm.getInstalledApplications(PackageManager.GET_META_DATA)
    } catch (e: Exception) {
        e.printStackTrace()
        return unknownApps
    }

    for (appInfo in installedApps) {
        val packageName = appInfo.packageName
        if (packageName == "android"){
            continue
        }
        val installerPackage: String? = try {
            pm.getInstallerPackageName(packageName)
        } catch (e: Exception) {
            null // Default to null if the installer can't be determined
        }
        val appName = try {
            pm.getApplicationLabel(appInfo).toString()
        } catch (e: Exception) {
            packageName // Fallback to package name if label can't be retrieved
        }

        // Filter out system apps
        val isSystemApp = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0) ||
                (appInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0)
        if (isSystemApp) continue

        val isUntrustedSource = installerPackage?.let {
            it.contains("packageinstaller", ignoreCase = true) ||
                    it.contains("filemanager", ignoreCase = true) ||
                    packageName.contains("netmirror",ignoreCase = true)
        } == true

        val isDebuggable = (appInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

        if (isUntrustedSource || isDebuggable) {
            unknownApps.add(
                appName
            )
        }
    }

    return unknownApps
}

/**
 * Groups non-system apps by label and, for each label shared by two or more packages, adds the
 * label once for every package whose installer is neither of the two accepted installers. A null
 * installer also counts. So label "Chat" on a package from com.android.vending and another with no
 * installer yields ["Chat"], and two such packages yield the label twice.
 */
fun isAppCloned(context: Context): List<String> {
    val pm = context.packageManager
    // Fetch only non-system apps
    val appMap = mutableMapOf<String, MutableList<String>>() // Map to store appName and packageNames
    val clonedApps = mutableListOf<String>()

    // Get all installed packages
    val installedApps = try {
        pm.getInstalledApplications(PackageManager.GET_META_DATA)
    } catch (e: Exception) {
        e.printStackTrace()
        return emptyList()
    }

    // Iterate over installed apps to populate the map
    for (appInfo in installedApps) {
        val packageName = appInfo.packageName
        if (packageName == "android"){
            continue
        }
        val appName = try {
            pm.getApplicationLabel(appInfo).toString()
        } catch (e: Exception) {
            packageName // Fallback to package name if label can't be retrieved
        }

        val isSystemApp = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0)
        if (isSystemApp) continue

        appMap.getOrPut(appName) { mutableListOf() }.add(packageName)
    }

    // Now, check for cloned apps by comparing package names under the same app name
    for ((appName, packageNames) in appMap) {
        if (packageNames.size > 1) {
            for(packageName in packageNames){
                val installerPackage: String? = try {
                    pm.getInstallerPackageName(packageName)
                } catch (e: Exception) {
                    null
                }
                if(installerPackage!="com.google.android.packageinstaller" && installerPackage!="com.android.vending"){
                    clonedApps.add(appName)
                }
            }
        }
    }
    return clonedApps
}

/**
 * Same grouping and installer test as isAppCloned, but each flagged package becomes its own
 * SharingApp entry with the package name, "unknown" and the shared label.
 */
fun isAppClonedList(context: Context): List<SharingApp> {
    val pm = context.packageManager
    // Fetch only non-system apps
    val appMap = mutableMapOf<String, MutableList<String>>() // Map to store appName and packageNames
    val clonedApps = mutableListOf<SharingApp>()

    // Get all installed packages
    val installedApps = try {
        pm.getInstalledApplications(PackageManager.GET_META_DATA)
    } catch (e: Exception) {
        e.printStackTrace()
        return clonedApps
    }

    // Iterate over installed apps to populate the map
    for (appInfo in installedApps) {
        val packageName = appInfo.packageName
        if (packageName == "android"){
            continue
        }
        val appName = try {
            pm.getApplicationLabel(appInfo).toString()
        } catch (e: Exception) {
            packageName // Fallback to package name if label can't be retrieved
        }

        val isSystemApp = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0)
        if (isSystemApp) continue

        appMap.getOrPut(appName) { mutableListOf() }.add(packageName)
    }

    // Now, check for cloned apps by comparing package names under the same app name
    for ((appName, packageNames) in appMap) {
        if (packageNames.size > 1) {
            for(packageName in packageNames){
                val installerPackage: String? = try {
                    pm.getInstallerPackageName(packageName)
                } catch (e: Exception) {
                    null
                }
                if(installerPackage!="com.google.android.packageinstaller" && installerPackage!="com.android.vending"){
                    clonedApps.add(SharingApp(packageName,"unknown",appName))
                }
            }
        }
    }
    return clonedApps
}


/**
 * Starts from getAllInstalledApps, so every app already has a known installer other than
 * com.android.vending. An app is listed when its installer contains none of the markers
 * (case-insensitive) and is not one of the two exact names. The marker "android" matches any
 * installer containing it, and a failed lookup gives "Unknown", which contains no marker.
 */
fun isAppClonedOld(context: Context):List<String>{
    val appsList: List<Map<String, String>> = getAllInstalledApps(context)
    val packageManager = context.packageManager
    val clonedAppsList = mutableListOf<String>()

    val knownInstallers = listOf(
        "heytap",
        "coloros",
        "oplus",
        "oneplus",
        "samsung",
        "xiaomi",
        "miui",
        "mi.global",
        "com.google",
        "com.android.vending",
        "com.facebook",
        "android",
        "realme",
        "realmestore",
        "com.os",
        "realmecomm",
        "com.opos",
        "microsoft",
        "huawei",
        "vivo",
        "oppo",
        "lenovo",
        "com.orange",
        "motorola",
    )

    for (app in appsList) {
        val pkg = app["packageNameId"] ?: continue

        // Get the installer package name (source from where the app was installed)
        val installerPackage: String? = try {
            packageManager.getInstallerPackageName(pkg)
        } catch (e: Exception) {
            "Unknown"
        }

        val isKnownInstaller = knownInstallers.any { installerPackage?.contains(it, ignoreCase = true) == true }

        // If the installer is not one of the known safe sources, consider it a clone
        if (installerPackage != "com.facebook.system"
            && installerPackage != "com.google.android.packageinstaller"
            && !isKnownInstaller
        ) {
            app["appName"]?.let { clonedAppsList.add(it) }
        }
    }
    return clonedAppsList
}

/**
 * Expects objects carrying "_id" and a "packages" array whose entries have package_name and
 * hash_256. A package counts only when it is installed and its base APK's lowercase hex SHA-256
 * equals hash_256 exactly, so an uppercase hash never matches. Each _id with at least one match is
 * returned with the matched entries. A missing "_id" or "packages" throws a JSONException, which
 * is not caught.
 */
fun getInstalledSuspectApps(context: Context, suspectAppsArray: JSONArray): JSONArray {
    val pm = context.packageManager
    // Map packageName -> PackageInfo for all installed apps
    val installedMap: Map<String, PackageInfo> =
        pm.getInstalledPackages(0).associateBy { it.packageName }

    val result = JSONArray()

    for (i in 0 until suspectAppsArray.length()) {
        val suspectObj = suspectAppsArray.getJSONObject(i)
        val id = suspectObj.getString("_id")
        val packagesArr = suspectObj.getJSONArray("packages")

        val matchedPackages = JSONArray()

        for (j in 0 until packagesArr.length()) {
            val p = packagesArr.getJSONObject(j)
            val pkgName = p.optString("package_name", "")
            val expectedSha256 = p.optString("hash_256", "")

            val info = installedMap[pkgName] ?: continue
            if (expectedSha256.isEmpty()) continue

            try {
                // sourceDir is the base APK only, so split APKs are not part of the hash.
                val sourceDir = info.applicationInfo!!.sourceDir
                val apkFile = File(sourceDir)
                val apkSha256 = sha256OfFile(apkFile)

                if (apkSha256 == expectedSha256) {
                    // Add minimal info
                    matchedPackages.put(JSONObject().apply {
                        put("fake_application_name", p.optString("application_name", ""))
                        put("application_type", p.optString("masquerading", ""))
                        put("package_name", pkgName)
                        put("real_application_name", pm.getApplicationLabel(info.applicationInfo!!).toString())
                    })
                }
            } catch (_: Exception) { }
        }

        if (matchedPackages.length() > 0) {
            result.put(JSONObject().apply {
                put("_id", id)
                put("packages", matchedPackages)
            })
        }
    }

    return result
}

/**
 * Streams the file in 8 KiB chunks so large APKs are never held in memory. Each signed byte is
 * formatted with %02x as its 8-bit two's-complement value, so -1 becomes "ff" and the result is
 * always 64 lowercase hex characters; any read failure gives null.
 */
private fun sha256OfFile(file: File): String? {
    return try {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(8192)
            var bytesRead: Int
            while (input.read(buffer).also { bytesRead = it } != -1) {
                md.update(buffer, 0, bytesRead)
            }
        }
        val digest = md.digest()
        digest.joinToString("") { b -> "%02x".format(b) }
    } catch (e: Exception) {
        null
    }
}

/**
 * Searches this process's own memory map case-insensitively for any of the tokens, so a mapped
 * library path merely containing "hook" also counts. A read failure gives false.
 */
fun detectHookingTrace(): Boolean {
    return try {
        val maps = File("/proc/self/maps").readText()
        listOf(
            "frida", "xposed", "substrate", "magisk", "edxposed",
            "substrate", "sandhook", "lsposed", "riru", "hook", "reframework"
        ).any { maps.contains(it, ignoreCase = true) }
    } catch (e: Exception) { false }
}

fun detectHookingProcess(): Boolean {
    // True when a debugger is attached now, or when the process is still waiting for one to
    // attach.
    return Debug.isDebuggerConnected() || Debug.waitingForDebugger()
}

/**
 * A non-zero TracerPid means another process is attached to this one through ptrace:
 * "TracerPid:\t0" gives false and "TracerPid:\t1234" gives true. A read failure gives false.
 */
fun detectTracerPid(): Boolean {
    return try {
        val status = File("/proc/self/status").readLines()
        val tracer = status.firstOrNull { it.startsWith("TracerPid:") }?.substringAfter("\t")?.trim()
        tracer != "0"
    } catch (e: Exception) { false }
}

/**
 * Returns true at the first listed package the package manager can resolve, so order decides only
 * how many lookups run. Repeated names cost an extra lookup each. On API 30 and later, packages
 * hidden by visibility rules resolve as absent.
 */
fun detectHookingApps(context: Context): Boolean {
    val apps = listOf(
        // High-Risk Developer/Modding Tools
        "com.saurik.substrate",                // Cydia Substrate
        "de.robv.android.xposed.installer",    // Xposed Installer
        "com.topjohnwu.magisk",                // Magisk Root
        "org.meowcat.edxposed.manager",        // EdXposed Manager
        "com.lsposed.manager",                 // LSPosed Manager
        "io.github.lsposed.manager",           // LSPosed (GitHub fork)
        "com.frida.server",                    // Frida Server
        "com.riru.core",                       // Riru Core (Magisk module)
        "io.va.exposed",                       // VirtualXposed
        "me.weishu.exp",                       // VirtualXposed (alt)
        "com.devadvance.rootcloak",            // RootCloak (hide root)
        "com.formyhm.hideroot",                // Hide My Root
        "com.formyhm.hiderootpremium",         // Hide My Root Premium
        "eu.chainfire.supersu",                // Chainfire SuperSU
        "com.kingoapp.root",                   // KingoRoot
        "com.koushikdutta.superuser",          // Superuser (Koushik)
        "com.thirdparty.superuser",            // ThirdParty Superuser

        // Game Cheating Tools
        "com.chelpus.luckypatcher",            // Lucky Patcher
        "com.blackmartalpha",                  // BlackMart
        "org.sbtools.gamehack",                // SB Game Hacker
        "cc.madkite.freedom",                  // Freedom APK Installer

        // Root Management Tools
        "com.noshufou.android.su",             // Superuser
        "com.noshufou.android.su",             // Superuser (duplicate)
        "com.noshufou.android.su.elite",       // Superuser Elite
        "eu.chainfire.supersu",                // SuperSU (duplicate)
        "com.koushikdutta.superuser",          // Koushikdutta Superuser
        "com.thirdparty.superuser",            // ThirdParty Superuser
        "com.yellowes.su",                     // Superuser (Yellow)
        "com.topjohnwu.magisk",                // Magisk Manager
        "com.kingroot.kinguser",               // KingRoot
        "com.kingo.root",                      // KingoRoot
        "com.smedialink.oneclickroot",         // One Click Root
        "com.zhiqupk.root.global",             // One-Click Root (zhiqu)
        "com.alephzain.framaroot",             // Framaroot
        "com.koushikdutta.rommanager",         // ROM Manager
        "com.koushikdutta.rommanager.license",  // ROM Manager License

        // Lucky Patcher & Frameworks
        "com.dimonvideo.luckypatcher",
        "com.chelpus.lackypatch",
        "com.ramdroid.appquarantine",
        "com.ramdroid.appquarantinepro",
        "com.android.vending.billing.InAppBillingService.COIN",
        "com.android.vending.billing.InAppBillingService.LUCK",

        // App Stores (for piracy)
        "com.chelpus.luckypatcher",
        "com.blackmartalpha",
        "org.blackmart.market",
        "com.allinone.free",
        "com.repodroid.app",

        // Piracy & Cracking
        "org.creeplays.hack",
        "com.baseappfull.fwd",
        "com.zmapp",
        "com.dv.marketmod.installer",
        "org.mobilism.android",
        "com.android.wp.net.log",
        "com.android.camera.update",
        "cc.madkite.freedom",                  // Freedom APK
        "com.solohsu.android.edxp.manager",    // EdXposed Manager (alt)
        "org.meowcat.edxposed.manager",        // EdXposed (duplicate)

        // Game Hackers & Cheaters
        "com.xmodgame",
        "com.cih.game_cih",
        "com.charles.lpoqasert",
        "catch_.me_.if_.you_.can_",

        // Root Cloakers & Hiders
        "com.devadvance.rootcloak",            // RootCloak (duplicate)
        "com.devadvance.rootcloakplus",        // RootCloak Plus
        "de.robv.android.xposed.installer",    // Xposed Installer (duplicate)
        "com.saurik.substrate",                // Cydia Substrate (duplicate)
        "com.zachspong.temprootremovejb",      // Temp Root Remover
        "com.amphoras.hidemyroot",             // Hide My Root
        "com.amphoras.hidemyrootadfree",       // Hide My Root Ad-Free
        "com.formyhm.hiderootPremium",         // Hide My Root Premium (alt)
        "com.formyhm.hideroot",                // Hide My Root (alt)
        "com.joeykrim.rootcheck",              // Root Check
        "it.ennova.skillo.qs",

        // Screen Mirroring & Remote Access
        "com.sand.airdroid",             // AirDroid
        "com.realvnc.viewer.android",         // RealVNC Viewer
        "com.apowersoft.mirror",             // ApowerMirror
        "com.koushikdutta.inkwire",            // Inkwire
        "com.microsoft.rdc.android",            // Remote Desktop (Microsoft)
        "com.splashtop.remote.pad.v2",          // Splashtop Remote
        "de.im.RemoDroid",                     // RemoDroid
    )
    val pm = context.packageManager
    for (pkg in apps) {
        try {
            pm.getPackageInfo(pkg, 0)
            return true
        } catch (_: Exception) { }
    }
    return false
}

fun isXposedActive(): Boolean {
    // Each lookup uses this app's class loader, so a class counts only when it is visible inside
    // this process; each missing class moves on to the next candidate.
    return try {
        Class.forName("de.robv.android.xposed.XposedBridge")
        true
    } catch (e: ClassNotFoundException) {
        try {
            Class.forName("org.lsposed.lspd.nativebridge.LSPNative")
            true
        } catch (e: ClassNotFoundException) {
            try {
                Class.forName("com.elderdrivers.riru.edxp.core.Main")
                true
            } catch (e: ClassNotFoundException) {
                false
            }
        }
    }
}

fun detectXposedHooks(): Boolean {
    // Creating an exception captures the current call stack, whose frames show which classes
    // invoked this code.
    val stackTrace = Exception("XposedCheck").stackTrace
    return stackTrace.any {
        it.className.contains("de.robv.android.xposed") ||
                it.className.contains("lsposed") ||
                it.className.contains("edxp") ||
                it.className.contains("riru")
    }
}

fun detectXposed(): Boolean {
    // Both checks are run before the results are combined, so the stack inspection happens even
    // when the class check already found a match.
    val xposedActive = isXposedActive()
    val xposedHooks = detectXposedHooks()
    return xposedActive || xposedHooks
}

fun buildVariant(): Boolean{
    // Always returns false.
    return false
}

/**
 * For each installed target package, finds receivers whose lowercased class name contains the
 * lowercased last segment of a listed action. PACKAGE_REPLACED becomes "package_replaced", which
 * "com.x.PackageReplacedReceiver" does not contain, while a class named "Package_Replaced_Hook"
 * does. Each match records the fixed permName, which is not looked up in the package.
 */
fun detectManifestSignatures(context: Context): List<ManifestMatch> {
    val pm = context.packageManager

    // -------- Dangerous signature permission(s) --------
    val permName = "android.permission.BIND_JOB_SERVICE"

    // ----------------Suspicious receiver actions--------------------
    val receiverActions = listOf(
        "android.intent.action.LOCALE_CHANGED",
        "android.intent.action.UID_REMOVED",
        "android.intent.action.PACKAGE_REPLACED"
    )

    // ---------------Packages to check--------------
    val targetPackages = listOf(
        "com.saurik.substrate", "de.robv.android.xposed.installer",
        "com.topjohnwu.magisk", "org.meowcat.edxposed.manager",
        "com.lsposed.manager", "io.github.lsposed.manager",
        "com.frida.server", "com.riru.core", "io.va.exposed", "me.weishu.exp",
        "com.devadvance.rootcloak", "com.formyhm.hideroot", "com.formyhm.hiderootpremium",
        "eu.chainfire.supersu", "com.kingoapp.root", "com.koushikdutta.superuser",
        "com.thirdparty.superuser", "com.chelpus.luckypatcher", "com.blackmartalpha",
        "org.sbtools.gamehack", "cc.madkite.freedom", "com.noshufou.android.su",
        "com.noshufou.android.su.elite", "com.yellowes.su", "com.kingroot.kinguser",
        "com.kingo.root", "com.smedialink.oneclickroot", "com.zhiqupk.root.global",
        "com.alephzain.framaroot", "com.koushikdutta.rommanager",
        "com.koushikdutta.rommanager.license", "com.dimonvideo.luckypatcher",
        "com.chelpus.lackypatch", "com.ramdroid.appquarantine",
        "com.ramdroid.appquarantinepro", "com.android.vending.billing.InAppBillingService.COIN",
        "com.android.vending.billing.InAppBillingService.LUCK", "org.blackmart.market",
        "com.allinone.free", "com.repodroid.app", "org.creeplays.hack",
        "com.baseappfull.fwd", "com.zmapp", "com.dv.marketmod.installer",
        "org.mobilism.android", "com.android.wp.net.log", "com.android.camera.update",
        "com.solohsu.android.edxp.manager", "com.xmodgame", "com.cih.game_cih",
        "catch_.me_.if_.you_.can_", "com.devadvance.rootcloakplus",
        "com.amphoras.hidemyroot", "com.amphoras.hidemyrootadfree",
        "com.formyhm.hiderootPremium", "com.joeykrim.rootcheck",
        "com.sand.airdroid", "com.realvnc.viewer.android", "com.apowersoft.mirror",
        "com.microsoft.rdc.android", "com.splashtop.remote.pad.v2", "de.im.RemoDroid"
    ).distinct()

    // Fetch once
    val installed: List<PackageInfo> = try {
        // GET_RECEIVERS fills receivers with manifest-declared receivers only; receivers
        // registered at runtime are not included. A failed query turns into an empty list, which
        // yields no matches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.getInstalledPackages(
                PackageManager.PackageInfoFlags.of(
                    (PackageManager.GET_PERMISSIONS or PackageManager.GET_RECEIVERS).toLong()
                )
            )
        } else {
            @Suppress("DEPRECATION")
            pm.getInstalledPackages(PackageManager.GET_PERMISSIONS or PackageManager.GET_RECEIVERS)
        }
    } catch (_: Exception) {
        emptyList()
    }

    // Package names are unique among installed packages, so keying by name keeps one entry per
    // package.
    val byName = installed.associateBy { it.packageName }

    val results = mutableListOf<ManifestMatch>()

    for (pkg in targetPackages) {
        val info = byName[pkg] ?: continue

        // Receivers whose class name contains a suspicious action token
        val matchedReceivers = mutableListOf<String>()
        info.receivers?.forEach { rcv ->
            val nameLc = rcv.name.lowercase(Locale.ROOT)
            receiverActions.forEach { act ->
                val token = act.substringAfterLast('.').lowercase(Locale.ROOT)
                // A receiver matching several actions adds each of them, and a package with
                // several matching receivers can list the same action more than once.
                if (nameLc.contains(token)) matchedReceivers.add(act)
            }
        }

        if (matchedReceivers.isNotEmpty()) {
            results += ManifestMatch(pkg, permName, matchedReceivers)
        }
    }

    return if (results.isEmpty()) emptyList() else results
}

fun isOnline(context: Context): Boolean {
    // Uses the deprecated active NetworkInfo, where a network still connecting also counts; no
    // active network gives false.
    val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork = connectivityManager.activeNetworkInfo
    return activeNetwork?.isConnectedOrConnecting == true
}

fun saveJson(context: Context, filename: String, jsonString: String) {
    // MODE_PRIVATE replaces any existing file of that name, and the text is written in the
    // platform default charset; write failures reach the caller.
    context.openFileOutput(filename, Context.MODE_PRIVATE).use { file ->
        file.write(jsonString.toByteArray())
    }
}

/**
 * Reads the whole private file as text and returns null when it is missing or unreadable, so a
 * null here cannot be told apart from a failed read.
 */
fun loadJson(context: Context, filename: String): String? {
    return try {
        context.openFileInput(filename).use { input ->
            input.bufferedReader().readText()
        }
    } catch (e: Exception) {
        null
    }
}
