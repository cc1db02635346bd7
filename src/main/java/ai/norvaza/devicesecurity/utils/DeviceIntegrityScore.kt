package ai.norvaza.devicesecurity.utils

/**
 * Device integrity score
 */
data class DeviceIntegrityScore(
    val score: Int,
    val level: IntegrityLevel,
    val issues: List<String>
)
