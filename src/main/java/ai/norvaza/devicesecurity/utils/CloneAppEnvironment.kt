package ai.norvaza.devicesecurity.utils

import android.content.Context

/**
 * True when this app runs inside an app cloner or a dual-app space rather than as itself: a
 * cloner keeps the app's files under its own data directory, so the path holds another package
 * name (more dots than this package's name), and dual apps run as user 999.
 */
fun isCloneAppEnvironment(context: Context): Boolean {
    // E.g. package a.b.c has two dots, and /data/user/0/a.b.c/files also has two, so it passes;
    // any extra dot in the path counts.
    val path = context.filesDir.path
    val ownDots = context.packageName.count { it == '.' }
    return path.count { it == '.' } > ownDots || path.contains("/999/")
}
