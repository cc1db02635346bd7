package ai.norvaza.devicesecurity

/** The alert identifiers a detection's fallback handling shows ([Sense.onFallbackWithSettings]). */
object Constants {
    /**
     * These values must equal the identifier strings matched in InitSdkCacheHandler's alert loop,
     * such as "rooted_detection"; the CA-certificate one has no "_detection" suffix.
     */
    const val MOCK_LOCATION_DETECTED = "mock_location_detection"
    const val UNLOCKED = "unlocked_bootloader_detection"
    const val SYSTEM_VPN_DETECTED = "system_vpn_detection"
    const val SYSTEM_PROXY_DETECTED = "system_proxy_detection"
    const val SPLIT_SCREEN_DETECTED = "split_screen_detection"
    const val IS_SANDBOX_ENVIRONMENT = "sandbox_environment_detection"
    const val PRIVATE_DNS_DETECTED = "private_dns_detection"
    const val IS_ROOTED = "rooted_detection"
    const val ANDROID_AUTO_DETECTED = "android_auto_detection"
    const val CUSTOM_CA_CERT_DETECTED = "user_ca_certificate"
    const val IS_EMULATOR = "emulator_detection"
    const val JUICE_JACKING_DETECTED = "juice_jacking_detection"
    const val FRIDA_DETECTED = "frida_detection"
}
