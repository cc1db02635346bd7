package ai.norvaza.devicesecurity.utils

/**
 * Confidence metric for a check
 */
enum class Confidence {
    /**
     * Declared weakest to strongest, so reordering changes ordinal and compareTo results.
     */
    LOW,        // Behavior only, high false positive risk
    MEDIUM,     // Indirect signal
    HIGH        // Direct, low-noise signal
}
