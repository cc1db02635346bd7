/*
 * Holds one snapshot of device-integrity checks, from boot and SELinux state to patch level and
 * mounts; as a data class it compares by value.
 */
package ai.norvaza.devicesecurity.utils

data class AdvancedSecurityResult(
    val bootloaderUnlocked: Boolean,
    val systemDebuggable: Boolean,
    val roSecure: Boolean,
    val selinuxStatus: SELinuxStatus,
    val verifiedBootState: VerifiedBootState,
    val hasTEE: Boolean,
    val hasStrongBox: Boolean,
    val dmVerityEnabled: Boolean,
    val hasABUpdates: Boolean,
    val securityPatchLevel: String,
    val securityPatchRecent: Boolean,
    val mountInfo: MountInfoResult
)
