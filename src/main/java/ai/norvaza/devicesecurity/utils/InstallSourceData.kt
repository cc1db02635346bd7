package ai.norvaza.devicesecurity.utils

/**
 * Data class for install source information
 */
data class InstallSourceData(
    val installingPackageName: String?,
    val originatingPackageName: String?,
    val initiatingPackageName: String?
)
