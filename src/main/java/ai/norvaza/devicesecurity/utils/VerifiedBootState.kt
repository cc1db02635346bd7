package ai.norvaza.devicesecurity.utils

/**
 * Verified Boot state
 */
enum class VerifiedBootState {
    GREEN,    // Locked bootloader, OS verified successfully
    YELLOW,   // Self-signed OS
    ORANGE,   // Unlocked bootloader
    RED,      // Boot verification failed
    /**
     * UNKNOWN is separate from the four colour states and carries no verification result.
     */
    UNKNOWN
}
