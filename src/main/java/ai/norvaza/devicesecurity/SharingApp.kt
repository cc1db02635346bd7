/*
 * Holds an app's identifier, category and name as one immutable value.
 */
package ai.norvaza.devicesecurity

data class SharingApp(
    val identifier: String,
    val category: String,
    val app_name: String
)
