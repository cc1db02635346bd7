package ai.norvaza.devicesecurity

/**
 * Holds an app's identifier, category and name, compared by value over all three.
 */
data class SharingApp(
    val identifier: String,
    val category: String,
    val app_name: String
)
