package ai.norvaza.devicesecurity

/**
 * Request body for fetching a package
 */
data class FetchPackageRequest(
    val apiKey: String,
    val type: String,
    val workflow: Boolean,
    val alerts: Boolean
)
