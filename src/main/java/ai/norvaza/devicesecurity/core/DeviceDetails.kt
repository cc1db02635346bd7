package ai.norvaza.devicesecurity.core

import ai.norvaza.devicesecurity.Sense
import ai.norvaza.devicesecurity.utils.buildManufacturer
import ai.norvaza.devicesecurity.utils.getBatteryLevel
import ai.norvaza.devicesecurity.utils.getDeviceCountry
import ai.norvaza.devicesecurity.utils.getDeviceId
import ai.norvaza.devicesecurity.utils.getDeviceLanguage
import ai.norvaza.devicesecurity.utils.getDeviceLocation
import ai.norvaza.devicesecurity.utils.getIPAddress
import ai.norvaza.devicesecurity.utils.getNetworkType
import ai.norvaza.devicesecurity.utils.getOsName
import ai.norvaza.devicesecurity.utils.getScreenResolution
import ai.norvaza.devicesecurity.utils.getTotalMemory
import ai.norvaza.devicesecurity.utils.isAirplaneModeOn
import ai.norvaza.devicesecurity.utils.isDevMode
import ai.norvaza.devicesecurity.utils.isUsbDebuggingEnabled
import android.app.Activity
import android.os.Build
import java.util.TimeZone

/**
 * The device's details as the report sends them: `{"device": {...}}`, one entry per reading of
 * utils/Utils.kt. A reading that fails on this device is left out as null.
 */
fun getDetails(activity: Activity): MutableMap<String, Any?> {
    // runCatching catches any Throwable, so one failing reading becomes null instead of aborting
    // the whole map.
    fun read(reading: () -> Any?): Any? = runCatching(reading).getOrNull()
    // Build fields and the time zone ID go in without read, as they are plain values that do not
    // throw. screenBeingMirrored, the only camelCase key, holds Sense.isScreenMirrored as it
    // stands when the map is built.
    val device = mutableMapOf<String, Any?>(
        "device_id" to read { getDeviceId(activity) },
        "manufacturer" to read { buildManufacturer() },
        "model" to Build.MODEL,
        "os" to read { getOsName(activity) },
        "os_version" to Build.VERSION.RELEASE,
        "sdk_int" to Build.VERSION.SDK_INT,
        "timezone" to TimeZone.getDefault().id,
        "language" to read { getDeviceLanguage() },
        "country" to read { getDeviceCountry(activity) },
        "location" to read { getDeviceLocation(activity) },
        "network_type" to read { getNetworkType(activity) },
        "ip_address" to read { getIPAddress() },
        "battery_level" to read { getBatteryLevel(activity) },
        "total_memory" to read { getTotalMemory(activity) },
        "screen_resolution" to read { getScreenResolution(activity) },
        "developer_mode" to read { isDevMode(activity) },
        "usb_debugging" to read { isUsbDebuggingEnabled(activity) },
        "airplane_mode" to read { isAirplaneModeOn(activity) },
        "screenBeingMirrored" to Sense.isScreenMirrored
    )
    // Wrapping under "device" gives the nesting the report expects.
    return mutableMapOf("device" to device)
}
