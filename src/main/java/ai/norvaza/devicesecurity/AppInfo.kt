/*
 * Holds one package's name and code, and whether it is installed.
 */
package ai.norvaza.devicesecurity

data class AppInfo(
    val packageName: String,
    val packageCode: String,
    val isInstalled: Boolean
)
