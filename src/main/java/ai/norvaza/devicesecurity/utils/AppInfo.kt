/*
 * Holds one installed application's details as a value record, keeping the platform
 * ApplicationInfo alongside already-extracted label, installer, flag, install-time and uid values.
 */
package ai.norvaza.devicesecurity.utils

import android.content.pm.ApplicationInfo

/**
 * Generated equals and hashCode compare every constructor property, and enabled is true whenever a
 * caller leaves it out.
 */
data class AppInfo(
    val appInfo: ApplicationInfo,
    val label: String,
    val installer: String?,
    val packageName: String,
    val flags: Int,
    val flagSystem: Int,
    val flagUpdatedSystemApp: Int,
    val flagDebuggable: Int,
    val sourceDir: String,
    val installingPackageName: String?,
    val initiatingPackageName: String?,
    val originatingPackageName: String?,
    val installedTime: String?,
    val installedTimeMillis: Long,
    val uid: Int,
    val enabled: Boolean = true)
