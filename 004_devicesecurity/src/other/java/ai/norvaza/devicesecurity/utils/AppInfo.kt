/*
 * Holds one installed package's details: its ApplicationInfo, label, installer and install-source
 * package names, several flag integers, source path, install time as text and millis, and uid. It
 * is a plain data holder with no logic.
 */
package ai.norvaza.devicesecurity.utils

import android.content.pm.ApplicationInfo
import android.content.pm.InstallSourceInfo

data class AppInfo(
    val appInfo: ApplicationInfo,
    val label: String,
    val installer: String?,
    val installSource: InstallSourceInfo?,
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
    val uid: Int
)
