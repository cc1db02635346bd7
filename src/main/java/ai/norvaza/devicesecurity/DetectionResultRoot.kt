/*
 * Holds a root-detection verdict and derives from it a risk level, a signal list and a boxed text
 * summary. riskLevel is recomputed from confidence on each access.
 */
package ai.norvaza.devicesecurity

data class DetectionResultRoot(
    val isRooted: Boolean,
    val confidence: Int,
    val signalCount: Int,
    val signals: String,
    val details: String
) {

    /**
     * Thresholds are checked from high to low, so the first match wins. For example, 55 gives HIGH
     * and 14 gives SAFE.
     */
    val riskLevel: RiskLevel get() = when {
        confidence >= 70 -> RiskLevel.CRITICAL
        confidence >= 50 -> RiskLevel.HIGH
        confidence >= 30 -> RiskLevel.MEDIUM
        confidence >= 15 -> RiskLevel.LOW
        else -> RiskLevel.SAFE
    }

    /**
     * color holds an ARGB value. toInt turns the Long literal into an Int, which may be negative.
     */
    enum class RiskLevel(val emoji: String, val color: Int) {
        SAFE("🟢", 0xFF00C853.toInt()),
        LOW("🟡", 0xFFFFEB3B.toInt()),
        MEDIUM("🟠", 0xFFFF9800.toInt()),
        HIGH("🔴", 0xFFE53935.toInt()),
        CRITICAL("💀", 0xFF880E4F.toInt())
    }

    /**
     * Get individual signal names as a list
     */
    fun getSignalList(): List<String> {
        // The blank check stops split from returning one empty string. For example, "a|b" gives
        // [a, b].
        return if (signals.isBlank()) emptyList() else signals.split("|")
    }

    /**
     * Generate human-readable summary
     */
    fun getSummary(): String = buildString {
        appendLine("╔══════════════════════════════════════════════════════════╗")
        appendLine("║          MILITARY ROOT DETECTION RESULT                  ║")
        appendLine("╠══════════════════════════════════════════════════════════╣")
        appendLine("║  Status: ${if (isRooted) "🚨 DEVICE IS ROOTED" else "✅ DEVICE IS CLEAN"}")
        appendLine("║  Confidence: $confidence%")
        appendLine("║  Risk Level: ${riskLevel.emoji} ${riskLevel.name}")
        appendLine("║  Signals Detected: $signalCount / 30")
        appendLine("╚══════════════════════════════════════════════════════════╝")
    }
}
