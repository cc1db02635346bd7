package ai.norvaza.devicesecurity

/**
 * Logging settings a host passes in [SenseConfig.senseLogConfig]; a null [enable] counts as off.
 */
data class SenseLogConfig(val enable: Boolean? = null)
