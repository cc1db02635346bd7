package ai.norvaza.devicesecurity.core

/**
 * Certificate pinning policy: the pin sets per host and whether pinning is enabled.
 */
data class SdkSensePinningConfig(
    val pinSets: List<SdkSensePinSet>? = null,
    val enabled: Boolean = false,
)
