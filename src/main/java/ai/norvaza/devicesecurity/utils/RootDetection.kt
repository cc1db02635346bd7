/*
 * Decides whether the device looks rooted by combining many independent probes: installed packages
 * matched against the companion lists, files found in su search directories, shell commands
 * (getprop, mount, which, test), build tags, installer metadata of every installed app, and calls
 * into NativeKeys. isRooted is the entry point. It chains the probes with a short-circuit OR, so
 * the first positive result skips the rest. The path probes share getPaths, which merges the fixed
 * suPaths list with the PATH environment variable. The package probes all go through
 * isAnyPackageFromListInstalled. No state is kept between calls apart from the Context, so the
 * public checks can be called in any order.
 */
package ai.norvaza.devicesecurity.utils

import ai.norvaza.devicesecurity.NativeKeys
import ai.norvaza.devicesecurity.SenseLog
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.util.Scanner

/**
 * Assesses the presence of root / Magisk / root hiding
 */
class RootDetection(private val context: Context) {

    /**
     * Shared lookup tables. Some packages appear in more than one list (moe.shizuku.manager is in
     * both the root-app and dangerous-app lists), so whichever detector isRooted runs first
     * reports the hit.
     */
    companion object {
        /**
         * Bare file names, not paths: callers append them to each directory from getPaths, which
         * always ends with a slash.
         */
        const val BINARY_SU = "su"
        const val BINARY_BUSYBOX = "busybox"

        // List of apps known for managing root access
        val knownRootAppsPackages = arrayOf(
            "com.topjohnwu.magisk",
            "com.topjohnwu.magisk.debug",
            "io.github.vvb2060.magisk",
            "io.github.vvb2060.magisk.debug",
            "com.topjohnwu.magisk.pro",
            "com.topjohnwu.magisk.compact",
            "eu.chainfire.supersu",
            "eu.chainfire.supersu.pro",
            "com.koushikdutta.superuser",
            "com.noshufou.android.su",
            "com.noshufou.android.su.elite",
            "com.thirdparty.superuser",
            "com.yellowes.su",
            "com.superuser.su",
            "com.kingroot.kinguser",
            "com.kingroot.kinguser.apk",
            "com.kingo.root",
            "com.kingouser.com",
            "com.kingroot.master",
            "com.smedialink.oneclickroot",
            "com.zhiqupk.root.global",
            "com.alephzain.framaroot",
            "com.htc.su",
            "com.miui.securitycenter.root",
            "com.miui.hideroot",
            "com.miui.superuser",
            "dev.rikka.rsu",
            "moe.shizuku.privileged.api",
            "moe.shizuku.manager",
            "io.github.muntashirakon.AppManager",
            "com.jakting.easysu",
            "me.weishu.hide",
            "me.weishu.kernelsu",
            "stericson.busybox",
            "com.jrummy.busybox.installer",
            "com.busybox.installer",
            "de.robv.android.xposed.installer"
        )

        // List of potentially dangerous apps
        val knownDangerousAppsPackages = arrayOf(
            "com.dimonvideo.luckypatcher",
            "com.chelpus.luckypatch",
            "com.android.vending.billing.InAppBillingService.LUCK",
            "com.android.vending.billing.InAppBillingService.COIN",
            "com.blackmartalpha",
            "org.blackmart.market",
            "com.allinone.free",
            "com.repodroid.app",
            "org.mobilism.android",
            "com.aptoide",
            "cm.aptoidetv.pt",
            "com.acmarket.store",
            "cc.madkite.freedom",
            "com.cih.game_cih",
            "com.cih.game",
            "com.xmodgame",
            "com.charles.gamehacker",
            "catch_.me_.if_.you_.can_",
            "com.cih.toolkit",
            "org.sbtools.gamehack",
            "com.godfrey.gameguardian",
            "com.gameguardian",
            "com.danesh.gamekiller",
            "com.prohiro.mana",
            "cn.maocai.gamehelper",
            "com.koushikdutta.rommanager",
            "com.koushikdutta.rommanager.license",
            "jackpal.androidterm",
            "com.terminalide",
            "com.termux",
            "com.solohsu.android.edxp.manager",
            "org.meowcat.edxposed.manager",
            "com.saurik.substrate",
            "me.weishu.exp",
            "org.lsposed.manager",
            "org.lsposed.lsposed",
            "org.lsposed.manager.debug",
            "dev.rikka.shizuku",
            "moe.shizuku.manager",
            "moe.shizuku.privileged.api"
        )

        // List of apps known for hiding root status
        val knownRootCloakingPackages = arrayOf(
            "com.devadvance.rootcloak",
            "com.devadvance.rootcloakplus",
            "com.amphoras.hidemyroot",
            "com.amphoras.hidemyrootadfree",
            "com.formyhm.hideroot",
            "com.formyhm.hiderootPremium",
            "de.robv.android.xposed.installer",
            "org.lsposed.manager",
            "org.lsposed.lsposed",
            "com.zachspong.temprootremovejb",
            "io.github.vvb2060.magisk.hide",
            "io.github.vvb2060.zugisk",
            "dev.rikka.rsu",
            "com.topjohnwu.magiskhide",
            "com.topjohnwu.magiskd",
            "rikka.riru",
            "riru.lsposed",
            "me.weishu.exp"
        )

        // List of possible paths for the su binary
        val suPaths = arrayOf(
            "/su/bin/",
            "/su/xbin/",
            "/sbin/",
            "/data/su/",
            "/data/local/",
            "/data/local/bin/",
            "/data/local/xbin/",
            "/data/local/su/",
            "/data/magisk/",
            "/data/adb/magisk/",
            "/data/adb/magiskimg/",
            "/data/adb/modules/",
            "/data/adb/modules_update/",
            "/system/bin/",
            "/system/xbin/",
            "/system/sbin/",
            "/system/vendor/bin/",
            "/system/bin/.ext/",
            "/system/bin/failsafe/",
            "/vendor/bin/",
            "/system_ext/bin/",
            "/odm/bin/",
            "/oem/bin/",
            "/system/usr/we-need-root/",
            "/cache/",
            "/dev/",
            "/debug_ramdisk/",
            "/kernel/",
            "/proc/"
        )

        // List of paths that should not be writable
        val pathsThatShouldNotBeWritable = arrayOf(
            "/system",
            "/system/bin",
            "/system/xbin",
            "/system/sbin",
            "/vendor",
            "/vendor/bin",
            "/vendor/xbin",
            "/system_ext",
            "/system_ext/bin",
            "/product",
            "/product/bin",
            "/odm",
            "/odm/bin",
            "/oem",
            "/oem/bin",
            "/sbin",
            "/etc",
            "/boot",
            "/recovery",
            "/mnt/vendor",
            "/mnt/product"
        )
    }

    /**
     * Detects apps known for managing root.
     * @param additional Extra packages to check besides knownRootAppsPackages
     * @return True if an app from the list is detected.
     */
    fun detectRootManagementApps(additional: Array<String>? = null): Boolean {
        // When additional is given, the built-in list is copied into a fresh ArrayList before
        // appending, so the companion array stays unchanged; with null, the plain list is used.
        // Duplicates are not removed, which only costs a repeated package lookup.
        val appsToCheck = additional?.let { ArrayList(knownRootAppsPackages.toList()).apply { addAll(it) } }
            ?: knownRootAppsPackages.toList()
        return isAnyPackageFromListInstalled(appsToCheck)
    }

    /**
     * Detects potentially dangerous apps.
     * @param additional Extra packages to check besides knownDangerousAppsPackages
     * @return True if an app from the list is detected.
     */
    fun detectPotentiallyDangerousApps(additional: Array<String>? = null): Boolean {
        // Same copy-then-append pattern as detectRootManagementApps, over the dangerous-app list.
        val appsToCheck = additional?.let { ArrayList(knownDangerousAppsPackages.toList()).apply { addAll(it) } }
            ?: knownDangerousAppsPackages.toList()
        return isAnyPackageFromListInstalled(appsToCheck)
    }

    /**
     * Detects apps known for hiding root status.
     * @param additional Extra packages to check besides knownRootCloakingPackages
     * @return True if an app from the list is detected.
     */
    fun detectRootCloakingApps(additional: Array<String>? = null): Boolean {
        // Same copy-then-append pattern, over the root-cloaking list.
        val appsToCheck = additional?.let { ArrayList(knownRootCloakingPackages.toList()).apply { addAll(it) } }
            ?: knownRootCloakingPackages.toList()
        return isAnyPackageFromListInstalled(appsToCheck)
    }

    /**
     * Runs getprop and returns its whole output split into lines, or null when the process has no
     * stream or anything throws; the exception is only logged. The \A delimiter makes Scanner
     * return the entire stream as one token. destroy runs in finally, so the child process is
     * ended even when reading fails. Empty output makes next() throw NoSuchElementException, which
     * lands in the catch and yields null.
     */
    private fun propsReader(): Array<String>? {
        return try {
            val process = Runtime.getRuntime().exec("getprop")
            val inputstream = process.inputStream
                ?: return null
            val propval = try { Scanner(inputstream).useDelimiter("\\A").next() } finally { process.destroy() }
            propval.split("\n").toTypedArray()
        } catch (exception: Exception) {
            SenseLog.v(exception.toString())
            null
        }
    }

    /**
     * Same read-all-then-split pattern as propsReader, applied to the mount command;
     * checkForRWPaths parses the lines it returns.
     */
    private fun mountReader(): Array<String>? {
        return try {
            val process = Runtime.getRuntime().exec("mount")
            val inputstream = process.inputStream
                ?: return null
            val mountOutput = try { Scanner(inputstream).useDelimiter("\\A").next() } finally { process.destroy() }
            mountOutput.split("\n").toTypedArray()
        } catch (exception: Exception) {
            SenseLog.v(exception.toString())
            null
        }
    }

    /**
     * Fixed spot check of a few absolute paths using only File.exists. Unlike checkForBinary, it
     * does not require the file to be readable.
     */
    private fun checkRootFiles(): Boolean {
        val rootFiles = listOf(
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/system/app/Superuser.apk",
            "/system/app/Magisk.apk"
        )
        return rootFiles.any { File(it).exists() }
    }

    /**
     * Builds the directory list searched for binaries: the suPaths entries first, then each PATH
     * entry normalised to end with a slash and added only if not already present. Example: PATH
     * "/system/bin:/product/bin" adds only "/product/bin/", because "/system/bin/" is already in
     * suPaths. A missing or empty PATH returns suPaths alone.
     */
    fun getPaths(): Array<String> {
        val paths = ArrayList(suPaths.toList())
        val sysPaths: String = System.getenv("PATH") ?: return paths.toTypedArray()
        if (sysPaths.isEmpty()) {
            return paths.toTypedArray()
        }
        // An empty segment, as produced by "a::b", becomes "/" after the slash is appended.
        val pathList = sysPaths.split(":")
        for (path in pathList) {
            val pathWithSlash = if (!path.endsWith("/")) "$path/" else path
            if (!paths.contains(pathWithSlash)) {
                paths.add(pathWithSlash)
            }
        }
        return paths.toTypedArray()
    }

    /**
     * Returns true at the first directory where the file both exists and is readable, so a file
     * without read access is not counted here; checkForBinaryWithRuntime covers that case. A
     * failure on one path is swallowed and the scan moves on to the next directory.
     */
    fun checkForBinary(filename: String): Boolean {
        val paths = getPaths()
        for (path in paths) {
            val completePath = path + filename
            val f = File(completePath)
            try {
                if (f.exists() && f.canRead()) {
                    return true // Found a readable binary
                }
            } catch (e: Exception) {
                //  Ne rien afficher ici
            }
        }
        return false // No binary found (or no read access)
    }

    /**
     * Uses a separate process to check whether a binary is present.
     */
    fun checkForBinaryWithRuntime(filename: String): Boolean {
        // Starts one test -f process per directory and waits on each, so the cost grows with the
        // length of getPaths. Exit status 0 means a regular file exists at that path. A failure to
        // start or wait counts as not found for that path.
        val paths = getPaths()
        for (path in paths) {
            val completePath = path + filename
            try {
                // Use test -f to check existence without needing read permission
                val proc = Runtime.getRuntime().exec(arrayOf("test", "-f", completePath))
                if (proc.waitFor() == 0) {
                    return true // Le fichier existe
                }
            } catch (e: Exception) {
                // Silencieux
            }
        }
        return false
    }

    /**
     * Any single positive probe makes the whole result true; there is no scoring. Because || stops
     * at the first true, the in-process file checks run before the package scans, the full
     * installed-app walk in getUnknownApps, and the process-spawning and native checks.
     */
    fun isRooted(): Boolean {
        return checkForBinary(BINARY_SU) ||
                checkForBinary(BINARY_BUSYBOX) ||
                checkForBinary("magisk") ||
                detectRootManagementApps() ||
                detectPotentiallyDangerousApps() ||
                detectRootCloakingApps() ||
                hasObfuscatedPackage(getUnknownApps(context)) ||
                checkForDangerousProps() ||
                checkForRWPaths() ||
                detectTestKeys() ||
                checkSuExists() ||
                checkForRootNative() ||
                checkRootFiles() ||
                NativeKeys.hasSuBinary() ||
                NativeKeys.canExecuteSu() ||
                checkForBinaryWithRuntime(BINARY_SU) ||
                checkForBinaryWithRuntime(BINARY_BUSYBOX) ||
                NativeKeys.isRooted()
    }

    /**
     * Build.TAGS can be null, hence the explicit check. Any tag string containing test-keys as a
     * substring counts.
     */
    fun detectTestKeys(): Boolean {
        val buildTags = Build.TAGS
        return buildTags != null && buildTags.contains("test-keys")
    }

    /**
     * Checks whether any package of the list is installed.
     */
    fun isAnyPackageFromListInstalled(packages: List<String>): Boolean {
        // getPackageInfo with flags 0 throws NameNotFoundException for a package this app cannot
        // see, so only a successful return counts as installed. On Android 11 and later, package
        // visibility rules can make installed packages look absent. Exceptions other than
        // NameNotFoundException are not caught here.
        val pm = context.packageManager
        for (packageName in packages) {
            try {
                pm.getPackageInfo(packageName, 0)
                SenseLog.v("$packageName ROOT management app detected!")
                return true
            } catch (e: PackageManager.NameNotFoundException) {
                // Continue silencieusement
            }
        }
        return false
    }

    /**
     * getprop lines look like "[ro.secure]: [0]". A line matches when it contains the key and the
     * bracketed value anywhere. Example: "[ro.debuggable]: [1]" matches the first pair and returns
     * true. If getprop cannot be read, the check reports false.
     */
    fun checkForDangerousProps(): Boolean {
        val dangerousProps = mapOf("ro.debuggable" to "1", "ro.secure" to "0")
        val lines = propsReader() ?: return false

        for (line in lines) {
            for ((key, expectedValue) in dangerousProps) {
                if (line.contains(key) && line.contains("[$expectedValue]")) {
                    SenseLog.v("$key = [$expectedValue] detected!")
                    return true
                }
            }
        }
        return false
    }

    /**
     * Mount output is parsed by API level. Up to M (API 23), a line is read as "device mountpoint
     * type options". After M, it is read as "device on mountpoint type fstype (options)". That is
     * why indexes 1/3 are used before and 2/5 after, and why the parentheses are stripped. Lines
     * with too few fields for their layout are skipped.
     */
    fun checkForRWPaths(): Boolean {
        val lines = mountReader() ?: return false
        val sdkVersion = Build.VERSION.SDK_INT

        for (line in lines) {
            val args = line.split(" ")
            if ((sdkVersion <= Build.VERSION_CODES.M && args.size < 4) ||
                (sdkVersion > Build.VERSION_CODES.M && args.size < 6)) continue

            val mountPoint: String
            val mountOptions: String

            if (sdkVersion > Build.VERSION_CODES.M) {
                mountPoint = args[2]
                mountOptions = args[5].replace("(", "").replace(")", "")
            } else {
                mountPoint = args[1]
                mountOptions = args[3]
            }

            for (path in pathsThatShouldNotBeWritable) {
                val optionsSplit = mountOptions.split(",")
                // The mount point must equal a listed path exactly, ignoring case, so /system/app
                // is not matched by /system. The option list must contain rw as a whole item.
                // Example: "(rw,seclabel,relatime)" becomes "rw,seclabel,relatime", splits into
                // three items and matches on rw.
                if (mountPoint.equals(path, ignoreCase = true) && optionsSplit.any { it.equals("rw", ignoreCase = true) }) {
                    SenseLog.v("$path is mounted with rw! $line")
                    return true
                }
            }
        }
        return false
    }

    fun checkSuExists(): Boolean {
        return try {
            // Any line printed by which counts as found. The process is not waited on; destroying it
            // also closes its streams.
            val process = Runtime.getRuntime().exec(arrayOf("which", "su"))
            val bufferedReader = BufferedReader(InputStreamReader(process.inputStream))
            // which prints nothing when su is not on its PATH, so readLine returns null. Catching
            // Throwable also turns a missing which binary into false.
            try { bufferedReader.readLine() != null } finally { process.destroy() }
        } catch (e: Throwable) {
            false
        }
    }

    /**
     * Walks every installed application and collects a map for each one that meets any of several
     * rules: appName, packageName, installer, and isSystemApp as "true"/"false". The same app is
     * added once per rule that fires, so the list can hold duplicates. An exception outside the
     * per-app try blocks ends the walk and returns what was collected so far.
     */
    fun getUnknownApps(context: Context): List<Map<String, String?>> {
        val unknownApps = mutableListOf<Map<String, String?>>()
        val manager = context.packageManager

        try {
            val installedApplications = manager.getInstalledApplications(PackageManager.GET_META_DATA)
            for (app in installedApplications) {
                val packageName = app.packageName
                // The framework package itself is skipped.
                if (packageName == "android") continue

                // On R (API 30) and later, the installer comes from InstallSourceInfo, falling
                // back from the installing to the initiating package; older versions use
                // getInstallerPackageName. Failures yield null, which makes isUnknownSource false.
                val installerPackage: String? = try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        manager.getInstallSourceInfo(packageName).let { it.installingPackageName ?: it.initiatingPackageName }
                    } else {
                        manager.getInstallerPackageName(packageName)
                    }
                } catch (e: Exception) {
                    null
                }
                val label = try {
                    manager.getApplicationLabel(app).toString()
                } catch (e: Exception) {
                    packageName
                }
                // An updated system app also counts as system, which excludes it from every rule
                // below.
                val isSystemApp = (app.flags and ApplicationInfo.FLAG_SYSTEM) != 0 || (app.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0
                val isDebuggable = (app.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

                // Substring tests on the installer name; the netmirror test looks at packageName
                // instead, yet still applies only when an installer is known. Example: installer
                // "com.google.android.packageinstaller" makes isUnknownSource true.
                val isUnknownSource = installerPackage != null && (installerPackage.contains("packageinstaller", ignoreCase = true) ||
                        installerPackage.contains("filemanager", ignoreCase = true) ||
                        packageName.contains("netmirror", ignoreCase = true)) // Common sources of downloaded APK files

                // These three rules run only on R and later, where InstallSourceInfo exists.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val sourceInfo = manager.getInstallSourceInfo(packageName)
                    val isObfuscatedInstaller = sourceInfo.installingPackageName == null &&
                            sourceInfo.initiatingPackageName == null &&
                            sourceInfo.originatingPackageName == null

                    val suspiciousSources = listOf(
                        sourceInfo.installingPackageName,
                        sourceInfo.initiatingPackageName,
                        sourceInfo.originatingPackageName
                    )

                    val hasSuspiciousSources = suspiciousSources.any { source ->
                        source != null && (source.contains("adb", ignoreCase = true) || source.contains("shell", ignoreCase = true))
                    }

                    // Unknown installer, and an app that does NOT come from the phone's brand
                    if (!isSystemApp && !isDebuggable && isObfuscatedInstaller &&
                        !app.sourceDir.contains(Build.BRAND.lowercase())) {
                        unknownApps.add(hashMapOf("appName" to label, "packageName" to packageName, "installer" to installerPackage, "isSystemApp" to isSystemApp.toString()))
                    }

                    if (!isSystemApp && !isDebuggable && hasSuspiciousSources) {
                        unknownApps.add(hashMapOf("appName" to label, "packageName" to packageName, "installer" to installerPackage, "isSystemApp" to isSystemApp.toString()))
                    }

                    // Reports an app installed by the Play Store when both its initiating and
                    // originating packages are empty or contain adb/shell. These contains calls
                    // are case-sensitive, unlike those in hasSuspiciousSources.
                    val wasInstalledOnPlayStore = sourceInfo.installingPackageName == "com.android.vending"
                    val initiatingPackage = sourceInfo.initiatingPackageName
                    val originatingPackage = sourceInfo.originatingPackageName

                    // Detects a fake Play Store app: install origins missing or from adb / shell
                    val hasInvalidPlayStoreOrigins = (initiatingPackage.isNullOrEmpty() ||
                            initiatingPackage.contains("adb") ||
                            initiatingPackage.contains("shell")) &&
                            (originatingPackage.isNullOrEmpty() ||
                            originatingPackage.contains("adb") ||
                            originatingPackage.contains("shell"))

                    if (wasInstalledOnPlayStore && hasInvalidPlayStoreOrigins) {
                        unknownApps.add(hashMapOf("appName" to label, "packageName" to packageName, "installer" to installerPackage, "isSystemApp" to isSystemApp.toString()))
                    }
                }

                // Non-system app installed from a known file-download source, or debuggable
                if (!isSystemApp && (isUnknownSource || isDebuggable) ) {
                    unknownApps.add(hashMapOf("appName" to label, "packageName" to packageName, "installer" to installerPackage, "isSystemApp" to isSystemApp.toString()))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return unknownApps
    }

    /**
     * Checks for root binaries through native methods.
     */
    fun checkForRootNative(): Boolean {
        // Each search directory gets "su" appended, for example "/system/bin/su", and a count
        // above zero from the native call means root. UnsatisfiedLinkError, raised when the native
        // method cannot be linked, reads as not rooted; other errors propagate.
        val paths = getPaths().map { "$it$BINARY_SU" } .toTypedArray()
        return try {
            NativeKeys.checkForRoot(paths) > 0
        } catch (e: UnsatisfiedLinkError) {
            false
        }
    }

    /**
     * Tries to find the path of the su executable by checking the common locations.
     */
    fun getSuPath(): String? {
        // List order sets priority: the first existing, regular, executable file wins, starting
        // with /system_ext/bin/su. Unlike checkForBinary, this does not use getPaths.
        val commonSuLocations = listOf(
            "/system_ext/bin/su",
            "/system/bin/su",
            "/system/xbin/su",
            "/sbin/su",
            "/vendor/bin/su",
            "/su/bin/su",
            "/data/adb/magisk/su"
        )
        for (location in commonSuLocations) {
            val file = File(location)
            if (file.exists() && file.isFile && file.canExecute()) {
                return location
            }
        }
        return null
    }

    /**
     * Runs a command using the su that was found.
     * Warning: running commands as root carries risks.
     */
    fun execSu(command: String): Process? {
        // Returns null when no su is found. Otherwise, the caller owns the returned Process and
        // should read its streams and destroy it. IOException from exec is not caught here.
        val suPath = getSuPath()
        return if (suPath != null) {
            val commandList = arrayOf(suPath, "-c", command)
            Runtime.getRuntime().exec(commandList)
        } else {
            null
        }
    }
}
