package ai.norvaza.devicesecurity

/** Names a detection whose last reported value [Sense.emitIfChanged] keeps. */
enum class StateKey {
    SpoofedLocation,
    Unlocked,
    JuiceJacking,
    SystemVpnDetection,
    SystemProxyDetection,
    SplitScreenDetected,
    IsSandboxEnvironmentDetection,
    PrivateDnsDetection,
    IsRooted,
    Frida,
    AndroidAutoDetector,
    UserCas,
    IsEmulator
}
