package ai.norvaza.devicesecurity.utils

import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.InputStreamReader
import kotlin.jvm.JvmStatic

/**
 * RootDetectionSDK - Standalone Root & Tampering Detection
 * 
 * - Root detection (SU binary, Magisk paths, root management apps)
 * - SELinux, mount point, system property and build tag checks
 * - Magisk/Xposed/Zygisk traces in process memory maps
 */
object RootDetectionSDK {
    
    private const val TAG = "RootDetection"
    private var debugMode = false
    
    // Root indicators
    private val MAGISK_PATHS = arrayOf(
        "/sbin/magisk", "/system/xbin/magisk", "/data/adb/magisk",
        "/data/adb/modules", "/cache/magisk.log"
    )
    
    private val SU_PATHS = arrayOf(
        "/system/bin/su", "/system/xbin/su", "/sbin/su",
        "/system/su", "/su/bin/su"
    )
    
    private val ROOT_APPS = mapOf(
        "com.topjohnwu.magisk" to "Magisk",
        "eu.chainfire.supersu" to "SuperSU",
        "com.koushikdutta.superuser" to "Superuser",
        "com.noshufou.android.su" to "Superuser Elite",
        "com.thirdparty.superuser" to "Superuser",
        "com.kingroot.kinguser" to "KingRoot",
        "com.kingo.root" to "Kingo Root",
        "de.robv.android.xposed.installer" to "Xposed"
    )
    
    /**
     * Enable/disable debug mode
     */
    @JvmStatic
    fun setDebugMode(enabled: Boolean) {
        // logDebug has an empty body, so turning this flag on changes no output.
        debugMode = enabled
        logDebug("Debug mode: $enabled")
    }
    
    /**
     * Quick check: Is device rooted?
     * 
     * Fast-path detection using basic indicators.
     * For comprehensive check, use [performComprehensiveCheck]
     * 
     * @return true if root indicators found
     */
    @JvmStatic
    fun isRooted(): Boolean {
        // Short-circuits at the first positive check, so later checks never run once one fires.
        // Memory maps, system properties and build tags are not part of this quick path.
        return checkRootFiles() || checkRootApps() || 
               checkSelinux() || checkMountPoints()
    }
    
    /**
     * Comprehensive scan checking these root indicators:
     * 1. SU binary and Magisk path existence
     * 2. Root management apps
     * 3. SELinux permissive mode
     * 4. Mount point tampering
     * 5. Magisk/Xposed/Zygisk in process memory maps
     * 6. System property modifications
     * 7. Build tags (test-keys)
     *
     * @return [RootDetectionResult] with detailed findings
     */
    fun performComprehensiveCheck(): RootDetectionResult {
        val indicators = mutableListOf<String>()
        val detectedApps = mutableListOf<String>()

        // 1. SU binaries & Magisk paths
        if (checkRootFiles()) indicators.add("ROOT_FILES")

        // 2. Root management apps
        for ((pkg, name) in ROOT_APPS) {
            // Checked one by one rather than through checkRootApps so every installed app is
            // listed, not just the first.
            if (checkRootApp(pkg)) {
                indicators.add("ROOT_APP_$name")
                detectedApps.add(name)
            }
        }

        // 3. SELinux permissive mode
        if (checkSelinux()) indicators.add("SELINUX_PERMISSIVE")

        // 4. Mount point anomalies
        if (checkMountPoints()) indicators.add("MAGISK_MOUNT")

        // 5. Magisk/Xposed/Zygisk in process memory maps
        if (checkProcessMemory()) indicators.add("MEMORY_SCAN")

        // 6. System property modifications
        if (checkSystemProps()) indicators.add("SYSTEM_PROPS")

        // 7. Build tags (test-keys = not official)
        if (checkBuildTags()) indicators.add("BUILD_TAGS")

        // Confidence grows with the number of distinct indicators, not their kind: 4 or more gives
        // HIGH, 2–3 MEDIUM, exactly 1 LOW. Each detected root app adds its own entry, so two
        // installed apps alone already reach MEDIUM.
        val confidence = when {
            indicators.size >= 4 -> Confidence.HIGH
            indicators.size >= 2 -> Confidence.MEDIUM
            indicators.size >= 1 -> Confidence.LOW
            else -> Confidence.NONE
        }

        // isRooted is true whenever at least one indicator fired, so it agrees with any confidence
        // other than NONE.
        return RootDetectionResult(
            isRooted = indicators.isNotEmpty(),
            confidence = confidence,
            detectionMethods = indicators,
            detectedApps = detectedApps,
            timestamp = System.currentTimeMillis()
        )
    }

    /**
     * Check if a package is installed (i.e., root app present).
     */
    private fun checkRootApp(packageName: String): Boolean {
        // Any exception counts as "not installed", so a missing package and a failed lookup look
        // the same and both yield false.
        return try {
            val pm = appContext.packageManager
            pm.getPackageInfo(packageName, 0)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Check /proc/self/mounts for Magisk-related mounts.
     */
    private fun checkMagiskInMounts(): Boolean {
        return try {
            val mounts = File("/proc/self/mounts")
            if (!mounts.exists()) return false
            BufferedReader(FileReader(mounts)).use { reader ->
                reader.lineSequence().any { it.contains("magisk") }
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Scan the process memory maps for Magisk/Xposed/Zygisk signatures.
     */
    private fun checkProcessMemory(): Boolean {
        return try {
            val maps = File("/proc/${android.os.Process.myPid()}/maps")
            if (!maps.exists()) return false
            // Matching is case-insensitive, unlike the mount checks, which match lowercase
            // "magisk" only.
            BufferedReader(FileReader(maps)).use { reader ->
                reader.lineSequence().any { line ->
                    line.contains("magisk", ignoreCase = true) ||
                    line.contains("xposed", ignoreCase = true) ||
                    line.contains("zygisk", ignoreCase = true)
                }
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Check for Xposed framework in the process memory maps.
     */
    private fun checkXposedInMemory(): Boolean {
        return try {
            val maps = File("/proc/${android.os.Process.myPid()}/maps")
            if (!maps.exists()) return false
            BufferedReader(FileReader(maps)).use { reader ->
                reader.lineSequence().any { it.contains("xposed", ignoreCase = true) }
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Check system properties via getprop for debuggable, insecure or test-keys builds.
     */
    private fun checkSystemProps(): Boolean {
        val props = arrayOf(
            "ro.debuggable",
            "ro.secure",
            "ro.build.tags"
        )
        return props.any { prop ->
            try {
                // Each property starts a separate getprop process; up to three are spawned,
                // stopping at the first match through any().
                val process = Runtime.getRuntime().exec(arrayOf("getprop", prop))
                val result = BufferedReader(
                    InputStreamReader(process.inputStream)
                ).readLine()?.trim()
                // Only the first output line is read. A null or empty result never matches, so an
                // unreadable property counts as clean.
                when (prop) {
                    "ro.debuggable" -> result == "1"
                    "ro.secure" -> result == "0"
                    "ro.build.tags" -> result?.contains("test-keys") == true
                    else -> false
                }
            } catch (e: Exception) {
                false
            }
        }
    }

    /**
     * Check Build.TAGS for test-keys (indicates test build, not factory).
     */
    private fun checkBuildTags(): Boolean {
        return try {
            // Build.TAGS is read in-process, while checkSystemProps reads ro.build.tags through
            // getprop, so a test-keys build adds both SYSTEM_PROPS and BUILD_TAGS and counts twice
            // toward confidence.
            Build.TAGS?.contains("test-keys") == true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Debug log helper (no output).
     */
    private fun logDebug(message: String) {}
    
    /**
     * Check for root-related files
     */
    fun checkRootFiles(): Boolean {
        // Magisk paths are checked before su paths; any() stops at the first existing file.
        val allPaths = MAGISK_PATHS + SU_PATHS
        return allPaths.any { path ->
            try {
                // A failed existence check on one path counts as absent and does not stop the
                // remaining paths.
                File(path).exists()
            } catch (e: Exception) {
                false
            }
        }
    }
    
    /**
     * Check for root management apps
     */
    fun checkRootApps(): Boolean {
        return ROOT_APPS.keys.any { packageName ->
            checkRootApp(packageName)
        }
    }
    
    /**
     * Check SELinux status (0 = Permissive = Root)
     */
    fun checkSelinux(): Boolean {
        return try {
            val enforcePath = File("/sys/fs/selinux/enforce")
            // The sysfs file holds "1" when enforcing and "0" when permissive; only an exact "0"
            // after trimming counts as permissive.
            if (enforcePath.exists()) {
                val value = enforcePath.readText().trim()
                value == "0"
            } else {
                // Try executing getenforce
                val process = Runtime.getRuntime().exec("getenforce")
                val result = BufferedReader(
                    InputStreamReader(process.inputStream)
                ).readLine()?.trim()
                result?.equals("Permissive", ignoreCase = true) == true
            }
        } catch (e: Exception) {
            false
        }
    }
    
    /**
     * Check for mount point tampering (Magisk mirrors)
     */
    fun checkMountPoints(): Boolean {
        return try {
            val mountsFile = File("/proc/self/mounts")
            if (!mountsFile.exists()) return false
            
            // The plain "magisk" match already covers "/sbin/.magisk"; "core/mirror" adds a match
            // for mirror mounts whose line lacks that word.
            BufferedReader(FileReader(mountsFile)).use { reader ->
                reader.lineSequence().any { line ->
                    line.contains("magisk") || 
                    line.contains("/sbin/.magisk") ||
                    line.contains("core/mirror")
                }
            }
        } catch (e: Exception) {
            false
        }
    }
}
