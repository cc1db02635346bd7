package ai.norvaza.devicesecurity.utils

/**
 * Result bundle describing how DNS traffic is handled on the device.
 */
data class PrivateDnsResult(
    val isEnabled: Boolean,
    val isCustom: Boolean,
    val hostname: String?,
    val mode: String
)
