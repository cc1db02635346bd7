package ai.norvaza.devicesecurity.utils

/**
 * The answer of one [EmulatorDetector] check: whether it saw an emulator, the signals it found and
 * how much the check is worth.
 */
data class EmulatorSignal(
    val method: String,
    val isEmulator: Boolean,
    val signals: List<String>,
    val confidence: Confidence
)

/** The overall answer of [EmulatorDetector.detectEmulator], with every check's result. */
data class EmulatorDetectionResult(
    val isEmulator: Boolean,
    val confidence: Confidence,
    val signals: List<EmulatorSignal>,
    val totalSignalsDetected: Int
)
