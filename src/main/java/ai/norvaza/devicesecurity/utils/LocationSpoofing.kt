package ai.norvaza.devicesecurity.utils

import ai.norvaza.devicesecurity.AppInfo
import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import androidx.core.content.pm.PackageInfoCompat

/**
 * The listed apps can then be chosen as the device's mock location app.
 */
private const val MOCK_LOCATION_PERMISSION = "android.permission.ACCESS_MOCK_LOCATION"

/** Faster than an airliner, in metres per second: no fix that honestly follows another moves so fast. */
private const val MAX_TRAVEL_SPEED = 300.0

/**
 * The user apps that ask for the mock-location permission, i.e. the apps that can be chosen as the
 * device's mock location app (Sense.appInfo, read by [isLocationSpoofed]).
 */
fun getMockLocationApps(context: Context): List<AppInfo> {
    val pm = context.packageManager
    val packages = try {
        @Suppress("DEPRECATION")
        pm.getInstalledPackages(PackageManager.GET_PERMISSIONS)
    } catch (e: Exception) {
        // If the package list cannot be read, no mock location apps are reported.
        return emptyList()
    }
    // System apps are left out. A null applicationInfo reads as flags 0, so that package counts as
    // non-system.
    return packages
        .filter { (it.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_SYSTEM == 0 }
        .filter { it.requestedPermissions?.contains(MOCK_LOCATION_PERMISSION) == true }
        .map { AppInfo(it.packageName, PackageInfoCompat.getLongVersionCode(it).toString(), isInstalled = true) }
}

/**
 * True when [current] is marked as coming from a mock provider, or when it lies further from
 * [previous] than anyone could travel in the time between them while one of the mock location
 * apps in [appInfo] is still installed.
 */
fun isLocationSpoofed(activity: Activity, current: Location, previous: Location?, appInfo: List<AppInfo>): Boolean {
    val mock = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        current.isMock
    } else {
        @Suppress("DEPRECATION")
        current.isFromMockProvider
    }
    if (mock) return true
    // With no earlier fix, or a timestamp that is not later, no speed can be formed and only the
    // mock flag decides. This also keeps seconds above zero.
    if (previous == null || current.time <= previous.time) return false
    val seconds = (current.time - previous.time) / 1000.0
    // For example, 30,000 m covered in 60 s is 500 m/s, which is above 300, so it counts as a
    // jump.
    val jumped = current.distanceTo(previous) / seconds > MAX_TRAVEL_SPEED
    // A jump alone is not enough: one of the listed apps must still be installed.
    return jumped && appInfo.any { isAppInstalled(activity, it.packageName) }
}
