package ai.norvaza.devicesecurity.utils

/**
 * True when one of [apps] (maps with a "packageName" key, as RootDetection.getUnknownApps gives
 * them) has a name that [MagiskPackageDetector] reads as randomised, the way a hidden Magisk app
 * renames itself.
 */
fun hasObfuscatedPackage(apps: List<Map<String, String?>>): Boolean =
    apps.any { app -> app["packageName"]?.let { MagiskPackageDetector.isObfuscated(it) } == true }
