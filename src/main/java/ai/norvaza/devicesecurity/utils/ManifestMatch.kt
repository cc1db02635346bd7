/*
 * Holds a package name with its matched permission, if any, and actions.
 */
package ai.norvaza.devicesecurity.utils

data class ManifestMatch(
    val packageName: String,
    val matchedPermission: String?,
    val matchedActions: List<String>
)
