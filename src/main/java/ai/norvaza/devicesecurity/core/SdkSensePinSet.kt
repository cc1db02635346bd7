package ai.norvaza.devicesecurity.core

/**
 * Certificate pins for one host.
 */
data class SdkSensePinSet(val host: String, val pins: List<String>)
