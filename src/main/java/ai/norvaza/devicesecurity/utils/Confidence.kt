package ai.norvaza.devicesecurity.utils

/**
 * Confidence metric for a check
 */
enum class Confidence {
    /**
     * Declared weakest to strongest, so reordering changes ordinal and compareTo results.
     */
    NONE,       // No indicator at all
    LOW,        // Behavior only, high false positive risk
    MEDIUM,     // Indirect signal
    HIGH        // Direct, low-noise signal
}
