/*
 * Holds the outcome of a root check, including which methods and apps triggered it, and renders it
 * as indented multi-line text.
 */
package ai.norvaza.devicesecurity.utils

data class RootDetectionResult(
    val isRooted: Boolean,
    val confidence: Confidence,
    val detectionMethods: List<String>,
    val detectedApps: List<String>,
    val timestamp: Long
){
    fun getDetectionMethod(): String {
        // Treats the first listed method as the primary one; an empty list gives "NONE".
        return detectionMethods.firstOrNull() ?: "NONE"
    }
    override fun toString(): String {
        val sb = StringBuilder()
        sb.append("Root Detection Result:\n")
        sb.append("  Rooted: $isRooted\n")
        sb.append("  Confidence: $confidence\n")
        sb.append("  Detection Methods: ${detectionMethods.joinToString()}\n")
        sb.append("  Detected Apps: ${detectedApps.joinToString()}\n")
        sb.append("  Timestamp: $timestamp\n")
        return sb.toString()
    }
}
