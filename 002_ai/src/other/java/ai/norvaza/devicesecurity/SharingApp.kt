/*
 * Holds one app's identifier, category and app_name as an immutable value, compared for equality
 * on all three fields.
 */
package ai.norvaza.devicesecurity

data class SharingApp(val identifier: String, val category: String, val app_name: String)
