package ai.norvaza.devicesecurity.utils

/**
 * Scoring result for USB exposure.
 */
data class UsbRiskResult(
    val score: Int,
    val level: String,
    val reasons: List<String> = emptyList()
)
