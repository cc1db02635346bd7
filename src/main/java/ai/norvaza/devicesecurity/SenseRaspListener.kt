/*
 * Declares the callback contract a listener implements. Every method returns nothing and takes a
 * single Boolean named isOn. No method has a default body, so an implementing class must override
 * all of them. Adding a method here therefore breaks every existing implementer until it adds the
 * override.
 */
package ai.norvaza.devicesecurity

/**
 * Being a plain interface rather than a Kotlin fun interface, it cannot be created from a lambda;
 * callers supply an object or class implementing all members.
 */
interface SenseRaspListener {
    fun onFridaDetected(isOn: Boolean)

    fun onRootDetected(isOn: Boolean)

    fun onUsbDebuggingDetected(isOn: Boolean)

    fun onEmulatorDetected(isOn: Boolean)

    fun onScreenMirroringDetected(isOn: Boolean)

    fun onAirplaneModeDetected(isOn: Boolean)

    /**
     * onWifiDetected, onUnSecureWifiDetected, onSecureWifiDetected and onWifiStatusUnknown are
     * four separate callbacks, so an implementer handles each one on its own.
     */
    fun onWifiDetected(isOn: Boolean)

    /**
     * onSimChanged and onSimNotFound are distinct members, and both must be implemented.
     */
    fun onSimChanged(isOn: Boolean)

    fun onAppIntegrityThreatDetected(isOn: Boolean)

    fun onClonedAppsDetected(isOn: Boolean)

    fun onMalwareAppsDetected(isOn: Boolean)

    fun onFingerprintChanged(isOn: Boolean)

    fun onScreenSharingAppsDetected(isOn: Boolean)

    fun onSecondaryProfileDetected(isOn: Boolean)

    fun onSimNotFound(isOn: Boolean)

    fun onMemoryTamperingDetected(isOn: Boolean)

    fun onAutoClickerDetected(isOn: Boolean)

    fun onScreenShareOverAdbDetected(isOn: Boolean)

    fun onRemoteControlDetected(isOn: Boolean)

    fun onScreenRecordingDetected(isOn: Boolean)

    fun onIpBlocklistDetected(isOn: Boolean)

    fun onApkLockingDetected(isOn: Boolean)

    fun onNonSslTlsConnectionDetected(isOn: Boolean)

    fun onSecureSessionSignallingDetected(isOn: Boolean)

    /**
     * onActivePhoneCallDetected and onActiveCallDetected are separate methods despite similar
     * names, so changing one leaves the other untouched.
     */
    fun onActivePhoneCallDetected(isOn: Boolean)

    fun onBiometricStrengthValidationDetected(isOn: Boolean)

    fun onAdbBlockingDetected(isOn: Boolean)

    fun onMemoryEditingDetected(isOn: Boolean)

    fun onApplicationDataLeakageDetected(isOn: Boolean)

    fun onVoipVideoCallDetected(isOn: Boolean)

    fun onMemoryProtectionDetected(isOn: Boolean)

    fun onApkDecompilationDetected(isOn: Boolean)

    fun onNetworkSandboxingDetected(isOn: Boolean)

    fun onSslPinningBypassDetected(isOn: Boolean)

    fun onKeystrokeInjectionDetected(isOn: Boolean)

    fun onMaliciousPipOverlayDetected(isOn: Boolean)

    fun onChecksumValidationDetected(isOn: Boolean)

    fun onUntrustedScreenReaderDetected(isOn: Boolean)

    fun onThirdPartyKeyboardDetected(isOn: Boolean)

    fun onSystemTimeManipulationDetected(isOn: Boolean)

    fun onDevicePolicyEnforcementDetected(isOn: Boolean)

    fun onScreenOverlayDetected(isOn: Boolean)

    /**
     * onVpnDetected and onSystemVpnDetected, like onProxyDetected and onSystemProxyDetected, are
     * independent members with their own overrides.
     */
    fun onVpnDetected(isOn: Boolean)

    fun onProxyDetected(isOn: Boolean)

    fun onInvalidCertificateDetected(isOn: Boolean)

    fun onDeveloperModeDetected(isOn: Boolean)

    fun onSystemVpnDetected(isOn: Boolean)

    fun onSystemProxyDetected(isOn: Boolean)

    fun onMockLocationDetected(isOn: Boolean)

    fun onSandboxEnvironmentDetected(isOn: Boolean)

    fun onJuiceJackingDetected(isOn: Boolean)

    fun onTimezoneSpoofDetected(isOn: Boolean)

    fun onBootLoaderUnlockedDetected(isOn: Boolean)

    fun onUnSecureWifiDetected(isOn: Boolean)

    fun onSecureWifiDetected(isOn: Boolean)

    fun onWifiStatusUnknown(isOn: Boolean)

    fun onActiveCallDetected(isOn: Boolean)

    fun onAndroidAutoConnected(isOn: Boolean)

    fun onPrivateDnsDetected(isOn: Boolean)

    fun onSplitScreenDetected(isOn: Boolean)

    fun onWirelessDebuggingDetected(isOn: Boolean)

    fun onPlayProtectDisabled(isOn: Boolean)

}
