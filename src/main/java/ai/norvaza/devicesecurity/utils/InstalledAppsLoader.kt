/*
 * Lists installed applications through the package manager, asking for each one's manifest
 * metadata.
 */
package ai.norvaza.devicesecurity.utils

import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

internal object InstalledAppsLoader : () -> List<ApplicationInfo> {
    override fun invoke(): List<ApplicationInfo> {

        return try {
            @Suppress("DEPRECATION")
            appContext.packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        } catch (e: Exception) {
            // Any exception yields an empty list, so callers cannot tell a failure apart from
            // having no apps.
            emptyList()
        }
    }
}
