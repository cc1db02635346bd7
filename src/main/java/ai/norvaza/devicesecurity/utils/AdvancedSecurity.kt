package ai.norvaza.devicesecurity.utils

import android.content.Context
import android.os.Build
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.concurrent.TimeUnit

/** A security patch older than this is no longer recent. */
private val PATCH_MAX_AGE_MS = TimeUnit.DAYS.toMillis(90)

/** Mount entries left by Magisk and its modules. */
private val ABNORMAL_MOUNT_TERMS = listOf("magisk", "core/mirror", "zygisk")

/**
 * Fills [AdvancedSecurityResult] from the boot and build properties, the SELinux state, the
 * keystore features and this process's mounts. The bootloader counts as unlocked when the boot
 * reports it so (flash lock, vbmeta state) or verified boot is orange.
 */
fun getAdvancedSecurityResult(context: Context): AdvancedSecurityResult {
    // Any other or missing value maps to UNKNOWN.
    val bootState = when (getSystemProperty("ro.boot.verifiedbootstate")) {
        "green" -> VerifiedBootState.GREEN
        "yellow" -> VerifiedBootState.YELLOW
        "orange" -> VerifiedBootState.ORANGE
        "red" -> VerifiedBootState.RED
        else -> VerifiedBootState.UNKNOWN
    }
    val pm = context.packageManager
    val patch = Build.VERSION.SECURITY_PATCH ?: ""
    // Locale.US keeps parsing independent of the device locale; an empty or malformed patch string
    // throws, giving null and so not recent. The date is parsed as midnight in the default zone.
    val patchTime = runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(patch)?.time }.getOrNull()
    // Example: a patch dated 89 days ago is recent, one dated 91 days ago is not; a future date
    // gives a negative difference and counts as recent.
    return AdvancedSecurityResult(
        bootloaderUnlocked = getSystemProperty("ro.boot.flash.locked") == "0" ||
                getSystemProperty("ro.boot.vbmeta.device_state") == "unlocked" ||
                bootState == VerifiedBootState.ORANGE,
        systemDebuggable = getSystemProperty("ro.debuggable") == "1",
        roSecure = getSystemProperty("ro.secure") == "1",
        selinuxStatus = selinuxStatus(),
        verifiedBootState = bootState,
        hasTEE = pm.hasSystemFeature("android.hardware.hardware_keystore"),
        hasStrongBox = pm.hasSystemFeature("android.hardware.strongbox_keystore"),
        dmVerityEnabled = getSystemProperty("ro.boot.veritymode") == "enforcing",
        hasABUpdates = getSystemProperty("ro.build.ab_update") == "true",
        securityPatchLevel = patch,
        securityPatchRecent = patchTime != null && System.currentTimeMillis() - patchTime <= PATCH_MAX_AGE_MS,
        mountInfo = mountInfo()
    )
}

private fun selinuxStatus(): SELinuxStatus {
    // The boot property wins; the sysfs files are read only when it is not "permissive".
    if (getSystemProperty("ro.boot.selinux") == "permissive") return SELinuxStatus.PERMISSIVE
    if (!File("/sys/fs/selinux").exists()) return SELinuxStatus.DISABLED
    // If the enforce file cannot be read, runCatching yields null and the status is UNKNOWN.
    return when (runCatching { File("/sys/fs/selinux/enforce").readText().trim() }.getOrNull()) {
        "1" -> SELinuxStatus.ENFORCING
        "0" -> SELinuxStatus.PERMISSIVE
        else -> SELinuxStatus.UNKNOWN
    }
}

private fun mountInfo(): MountInfoResult = try {
    val content = File("/proc/self/mounts").readText()
    // Plain case-sensitive substring match over the whole file; any mount path containing a term
    // counts.
    val found = ABNORMAL_MOUNT_TERMS.filter { content.contains(it) }
    MountInfoResult(success = true, hasAbnormalMounts = found.isNotEmpty(), foundTerms = found, rawContent = content)
} catch (e: Exception) {
    MountInfoResult(success = false, hasAbnormalMounts = false, foundTerms = emptyList(), rawContent = null, error = e.message)
}
