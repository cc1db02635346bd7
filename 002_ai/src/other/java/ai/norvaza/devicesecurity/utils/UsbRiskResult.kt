/*
 * Immutable data class pairing an integer score with a level string and a reasons list that
 * defaults to empty.
 */
package ai.norvaza.devicesecurity.utils

internal data class UsbRiskResult(
    val score: Int,
    val level: String,
    val reasons: List<String> = emptyList(),
)
