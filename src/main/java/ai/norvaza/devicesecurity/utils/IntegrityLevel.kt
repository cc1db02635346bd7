package ai.norvaza.devicesecurity.utils

/**
 * Integrity levels
 */
enum class IntegrityLevel {
    /**
     * Ordered best to worst; ordinal and compareTo follow this declaration order.
     */
    SECURE,       // No serious signals
    ACCEPTABLE,   // Limited or noisy findings
    RISKY,        // Clear security weaknesses
    COMPROMISED   // Evidence of active operation
}
