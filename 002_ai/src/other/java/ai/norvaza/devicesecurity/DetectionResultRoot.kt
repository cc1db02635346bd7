/*
 * Holds a root-check outcome and derives views from it: a risk tier from the confidence score,
 * individual signals from a pipe-joined string, and a boxed text summary that reuses the tier.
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
     * Risk level derived from the confidence score
     */
    fun getRiskLevel(): RiskLevel = when {
        // Branches are tested top-down, so each threshold is a lower bound: confidence 55 fails
        // 70, matches 50 and yields HIGH, while anything below 15 is SAFE.
        confidence >= 70 -> RiskLevel.CRITICAL
        confidence >= 50 -> RiskLevel.HIGH
        confidence >= 30 -> RiskLevel.MEDIUM
        confidence >= 15 -> RiskLevel.LOW
        else -> RiskLevel.SAFE
    }

    /**
     * Signals as a list, split on "|"
     */
    fun getSignalList(): List<String> {
        return if (signals.isNotBlank()) {
            // The delimiter is the literal pipe character, not a regex, so "a||b" yields an empty
            // middle entry.
            signals.split("|")
        } else {
            emptyList()
        }
    }

    /**
     * Simple boxed text summary
     */
    fun getSummary(): String {
        return buildString {
            appendLine("╔" + "═".repeat(58) + "╗")
            appendLine("║          MILITARY ROOT DETECTION RESULT                  ║")
            appendLine("╠" + "═".repeat(58) + "╣")
            appendLine("║  Status: ${if (isRooted) "🚨 DEVICE IS ROOTED" else "✅ DEVICE IS CLEAN"}")
            appendLine("║  Confidence: $confidence%")
            appendLine("║  Risk Level: ${getRiskLevel().emoji} ${getRiskLevel().name}")
            appendLine("║  Signals Detected: $signalCount / 30")
            appendLine("╚" + "═".repeat(58) + "╝")
        }
    }

    /**
     * Colors are written as Long ARGB literals and narrowed with toInt, which keeps their low 32
     * bits.
     */
    enum class RiskLevel(val emoji: String, val color: Int) {
        SAFE("🟢", 0xFF00C853.toInt()),
        LOW("🟡", 0xFFFFEB3B.toInt()),
        MEDIUM("🟠", 0xFFFF9800.toInt()),
        HIGH("🔴", 0xFFE53935.toInt()),
        CRITICAL("💀", 0xFF880E4F.toInt())
    }
}
