/*
 * Enumerates four SELinux states, including UNKNOWN alongside the three named modes.
 */
package ai.norvaza.devicesecurity.utils

/**
 * SELinux status
 */
enum class SELinuxStatus {
    ENFORCING,
    PERMISSIVE,
    DISABLED,
    UNKNOWN
}
