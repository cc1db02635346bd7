/*
 * Watches for the screen being recorded, mirrored or cast by combining listeners started in
 * protectAdvanced with probes run on demand in getStatus. The listeners (recording callback,
 * display additions, media routes, HDMI plug broadcasts, frame timing) write volatile flags kept
 * in this object. getStatus reads those flags together with live checks of network interfaces,
 * audio state, displays, running processes and a cached background port scan, and it returns the
 * first match in a fixed priority order as a ShieldStatus. protectAdvanced must run first for the
 * listener flags and the package list to be filled, and cleanup or destroy unregister everything
 * and reset the shared state for the next session.
 */
package ai.norvaza.devicesecurity.utils

import android.app.Activity
import android.app.ActivityManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.hardware.display.DisplayManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.MediaRecorder
import android.media.MediaRouter
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Choreographer
import android.view.Display
import android.view.WindowManager
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.Socket
import java.util.Collections
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicLong
import java.util.function.Consumer

/**
 * Because this is an object, all state is process-wide. Every activity that calls protectAdvanced
 * shares one set of flags, and a later registration overwrites the stored listener, receiver and
 * callback references of an earlier one.
 */
object ScreenShield {

    // ════════════════════════════════════════════════════════════════
    // ⚙️ CONFIGURATION
    // ════════════════════════════════════════════════════════════════

    var debugMode = false

    // Frame monitoring: how many inter-frame deltas to track
    const val FRAME_BUFFER_SIZE       = 60

    // Jitter threshold: anything above this × baseline is suspicious
    const val JITTER_THRESHOLD_MULTIPLIER = 2.5f

    // OEM system display names — false positives, NOT threats
    private val OEM_SYSTEM_DISPLAY_PATTERNS = listOf(
        "realme",           // Realme sub-screen
        "oppo",             // OPPO sub-screen
        "oneplus",          // OnePlus cover display
        "coloros",          // ColorOS sub-screen
        "heytap",           // HeyTap system display
        "oplus",            // Oplus framework virtual display
        "",
        "",
        "multiscreen",      // xiaomi/miui
        "samsung",          // Samsung internal
        "smart view",       // Samsung SmartView internal route
        "galaxy",
        "",
        "honor",             // Honor OEM UI
        "projection",
        "vivo",
        "easyshare",    // Vivo MultiScreen
        "google",
        "android",
        "miracast",         // System Miracast route
        "",
    )

    // App/display names that ARE the attack even if they sound system-ish
    private val MALICIOUS_ONLY_PATTERNS = listOf(
        "airdroid", "scrcpy", "anydesk", "teamviewer",
        "", "mirror app", "screen recorder pro",
        "stream", "remote desktop", "webcast",
        "webrtc session", "capture daemon", "background service", "hidden"
    )

    // ════════════════════════════════════════════════════════════════
    // 📦 KNOWN SCREEN RECORDING PACKAGES
    // ════════════════════════════════════════════════════════════════

    /**
     * Known screen sharing / remote control / mirroring packages.
     */
    private val SCREEN_RECORDING_PACKAGES = setOf(
        // ── AirDroid ────────────────────────────────────────────────
        "com.sand.airdroid",
        "com.sand.aircast",
        "com.sand.airdroid3",
        "com.sand.airdroidcast",
        "com.sand.airdroid.cast",

        // ── VNC / Remote Control ────────────────────────────────────
        "com.realvnc.viewer.android",
        "com.vysor.app",
        "com.teamviewer.quicksupport.market",
        "com.teamviewer.host",
        "com.anydesk.anydeskandroid",
        "com.anydesk.adcontrol.ad1",
        "com.google.chromeremotedesktop",

        // ── Gaming ────────────────────────────────────────────────────
        "com.splashtop.remote.pad.v2",
        "",

        // ── Generic Mirroring ────────────────────────────────────────
        "com.apowersoft.mirror",
        "com.apowersoft.apowermirror",
        "com.nicedayapps.screen_mirroring_app",
        "com.ifebia.screenmirroring",
        "com.mixcoretech.screenstream",
        "com.lonelyscreen.lonelyscreen",
        "com.mobizen.mirroring",
        "com.rsupport.mvagent",
        "com.letsview",
        "com.nicedayapps.inkwire",

        // ── Advanced / Mobile-to-Mobile ──────────────────────────────
        "com.example.deskdock",               // USB display
        "com.airsquirrels.reflector",          // Reflector 4 — AirPlay
        "com.duetdisplay.duetdisplay",          // Duet Display
        "com.kelocreations.superdisplay",     // Super Display
        "com.geforcenow",                       // GeForce Now
        "com.parsecgaming.parsec",
        "com.screenmeet.live",
        "app.process.boundary",
    )

    /**
     * Read only by getAppPackageName, as a second place to look when turning an app label back
     * into a package name; it is not part of the detection list built in buildMpList.
     */
    private val OEM_CAST_PACKAGES = setOf(
        // ── OEM Cast Service Apps (NOT mirroring) ─────────────────
        "com.samsung.android.smartmirroring", // Samsung sub-screen video
        "com.heytap.cast",                    // OPPO/Realme/OnePlus cast UI
        "com.heytap.mirror",                  // OPPO mirror UI
        "com.oplus.cast",                     // Oplus cast UI
        "",
        "com.miui.multiscreen",               // Xiaomi MiraCast
        "com.vivo.easyshare",                 // Vivo screen share
        "com.huawei.projectionscreen",
        "com.google.android.apps.chromecast.app", // Chromecast setup companion
        "com.google.android.gms"              // Google Play Services
    )

    // ════════════════════════════════════════════════════════════════
    // 🔍 10 DETECTION MECHANISMS
    // ════════════════════════════════════════════════════════════════

    // ─────────────────────────────────────────────────────────────────
    // MECHANISM 1: Native Android 15+ Detection
    // ─────────────────────────────────────────────────────────────────

    @Volatile private var isBeingRecorded = false
    /**
     * Holds the exact Consumer instance handed to the window manager, so unregRecCb can pass that
     * same object to the removal method.
     */
    private var callbackRef: Any? = null

    /**
     * Finds addScreenRecordingCallback by reflection on the runtime WindowManager class and
     * invokes it with the activity's main executor. Any failure, such as a missing method or a
     * rejected call, is swallowed and leaves isBeingRecorded unchanged.
     */
    @Suppress("NewApi")
    private fun regRecCb(activity: Activity) {
        try {
            val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            // Any state other than VISIBLE clears the flag, so the flag follows both the start and
            // the end of a recording.
            val cb = Consumer<Int> { state ->
                isBeingRecorded = (state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE)
            }
            // The reference is stored before the invoke. If registration throws, unregRecCb still
            // tries the removal later, and that failure is swallowed too.
            callbackRef = cb
            val addMethod = wm::class.java.getMethod(
                "addScreenRecordingCallback",
                Executor::class.java,
                Consumer::class.java
            )
            // The call returns the current state, so a recording already under way is seen now.
            isBeingRecorded = addMethod.invoke(wm, activity.mainExecutor, cb) == WindowManager.SCREEN_RECORDING_STATE_VISIBLE
        } catch (_: Throwable) {
        }
    }

    /**
     * Does nothing when no callback was stored. The early return leaves the try block, and the
     * field is already null in that case.
     */
    private fun unregRecCb(activity: Activity) {
        try {
            val cb = (callbackRef ?: return)
            val wm = activity.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val removeMethod = wm::class.java.getMethod(
                "removeScreenRecordingCallback",
                Consumer::class.java
            )
            removeMethod.invoke(wm, cb)
            // Only reached when the reflective removal succeeds. If it throws, the flag keeps its
            // last value until destroy clears it.
            isBeingRecorded = false
        } catch (_: Throwable) {
        }
        // Cleared whether or not the removal worked, so a second call does not repeat it.
        callbackRef = null
    }

    // ─────────────────────────────────────────────────────────────────
    // MECHANISM 2: DisplayListener — Detect external displays
    // ─────────────────────────────────────────────────────────────────

    private val baselineDisplayIds  = Collections.synchronizedSet(mutableSetOf<Int>())
    /**
     * These three fields are written by the display listener on the main looper and read by
     * getStatus from whichever thread calls it. They are volatile so those reads see the latest
     * writes.
     */
    @Volatile internal var newDisplayDetected = false
    @Volatile internal var newDisplayName    = ""
    @Volatile internal var detectedDisplayId = -1
    private var displayListener: DisplayManager.DisplayListener? = null

    /**
     * Takes a snapshot of the display IDs present at start. Example: only display 0 exists, so the
     * baseline is {0}; a display 5 added later is not in the set and goes through the flag checks.
     */
    private fun captureBaselineDisplays(context: Context) {
        try {
            val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            baselineDisplayIds.clear()
            dm.displays.forEach { baselineDisplayIds.add(it.displayId) }
        } catch (_: Throwable) {
        }
    }

    private fun startDisplayListener(context: Context) {
        try {
            val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            val listener = object : DisplayManager.DisplayListener {
                override fun onDisplayAdded(displayId: Int) {
                    // Displays known at start are never reported. IDs leave the set in
                    // onDisplayRemoved, so an ID that is removed and then added again is checked.
                    if (baselineDisplayIds.contains(displayId)) return
                    // The display can already be gone by the time the callback runs; in that case
                    // getDisplay gives null and the event is dropped.
                    val display = dm.getDisplay(displayId) ?: return

                    // A display counts if it has FLAG_PRIVATE or FLAG_SECURE. Example: flags
                    // containing only FLAG_PRIVATE set the detection, while flags equal to 0 leave
                    // every field untouched.
                    val isVirtual = (display.flags and Display.FLAG_PRIVATE) != 0
                    val isSecure = (display.flags and Display.FLAG_SECURE) != 0

                    // Only one display is remembered at a time. A second qualifying display
                    // overwrites the name and ID of the first.
                    if (isVirtual || isSecure) {
                        newDisplayDetected = true
                        newDisplayName = display.name ?: "Unknown"
                        detectedDisplayId = displayId
                    }
                }

                override fun onDisplayRemoved(displayId: Int) {
                    baselineDisplayIds.remove(displayId)
                    // Only removal of the remembered display schedules the reset. The runnable is
                    // one shared instance, so cleanup and destroy can cancel it with
                    // removeCallbacks. getStatus can also clear the flag sooner if it finds the
                    // display missing.
                    if (displayId == detectedDisplayId) {
                        // Reset detection state after a 2 second grace period
                        mainHandler.postDelayed(displayResetRunnable, 2000L)
                    }
                }

                override fun onDisplayChanged(displayId: Int) {}
            }
            displayListener = listener
            // Callbacks run on the main looper, the same thread that runs the delayed reset
            // runnable.
            dm.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
        } catch (_: Throwable) {
        }
    }

    /**
     * Safe to call when nothing is registered, because the null listener skips the unregister
     * step. The reference is dropped even if unregistering throws.
     */
    private fun stopDisplayListener(context: Context) {
        try {
            displayListener?.let { listener ->
                val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                dm.unregisterDisplayListener(listener)
            }
        } catch (_: Throwable) {
        }
        displayListener = null
    }

    // ─────────────────────────────────────────────────────────────────
    // MECHANISM 3: WiFi Direct (Miracast) Detection
    // ─────────────────────────────────────────────────────────────────

    private fun isWifiDirectActiveSync(): Boolean {
        return try {
            NetworkInterface.getNetworkInterfaces()?.asSequence()?.forEach { iface ->
                val name = iface.name?.lowercase() ?: return@forEach
                // Wi-Fi Direct groups run on "p2p…" interfaces, the group subnet is 192.168.49.x.
                if (name.startsWith("p2p") && iface.isUp) {
                    // Each interface can carry several addresses, and any one matching address is
                    // enough.
                    iface.interfaceAddresses?.forEach { addr ->
                        val ip = addr.address.hostAddress ?: return@forEach
                        if (ip.startsWith("192.168.49.")) return true
                        if (ip.startsWith("10.")) return true
                    }
                }
            }
            // Reached when enumeration gives null or no interface matches, and the catch below
            // gives false on any error, so this check never reports a hit on failure.
            false
        } catch (_: Throwable) {
            false
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // MECHANISM 4: Chromecast / MediaRouter Monitoring
    // ─────────────────────────────────────────────────────────────────

    private var mediaRouter: MediaRouter? = null
    private var mediaRouterCallback: MediaRouter.Callback? = null
    /**
     * Collects the names of routes that look like cast routes, from the route callbacks and the
     * initial seeding. It is cleared whenever any route is unselected and when monitoring stops.
     */
    internal val knownCastRouteNames = Collections.synchronizedSet(mutableSetOf<String>())

    private fun startMediaRouterMonitoring(context: Context) {
        try {
            // The router reference is kept so stopMediaRouterMonitoring can remove the same
            // callback later.
            mediaRouter = context.getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter

            mediaRouterCallback = object : MediaRouter.SimpleCallback() {
                override fun onRouteAdded(router: MediaRouter, route: MediaRouter.RouteInfo) {
                    checkAndRegisterCastRoute(route)
                }

                override fun onRouteSelected(router: MediaRouter, type: Int, route: MediaRouter.RouteInfo) {
                    checkAndRegisterCastRoute(route)
                }

                // Clears every remembered name, not just the unselected route's, so names come
                // back only through later add, select or change events.
                override fun onRouteUnselected(router: MediaRouter, type: Int, route: MediaRouter.RouteInfo) {
                    knownCastRouteNames.clear()
                }

                override fun onRouteChanged(router: MediaRouter, route: MediaRouter.RouteInfo) {
                    checkAndRegisterCastRoute(route)
                }
            }

            // Listens for live audio and live video route types with no extra flags.
            mediaRouter?.addCallback(
                MediaRouter.ROUTE_TYPE_LIVE_AUDIO or MediaRouter.ROUTE_TYPE_LIVE_VIDEO,
                mediaRouterCallback!!,
                0
            )

            // Routes that existed before the callback was added never trigger onRouteAdded, so the
            // current list is walked once here to record them.
            mediaRouter?.let { router ->
                for (i in 0 until router.routeCount) {
                    checkAndRegisterCastRoute(router.getRouteAt(i))
                }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * Removes the callback, then drops both references and the route names, even if the removal
     * throws.
     */
    private fun stopMediaRouterMonitoring(context: Context) {
        try {
            mediaRouterCallback?.let { cb -> mediaRouter?.removeCallback(cb) }
        } catch (_: Throwable) {
        }
        mediaRouter = null
        mediaRouterCallback = null
        knownCastRouteNames.clear()
    }

    // Remembers the names of remote / Cast routes
    internal fun checkAndRegisterCastRoute(route: MediaRouter.RouteInfo) {
        // Any one of three tests is enough: remote playback type, a description containing Cast,
        // or a name containing Chromecast, all ignoring case. Example: a route that plays locally
        // but is described as Cast is still recorded. A null name or description turns its test
        // into null, and == true makes that false.
        val isCast = getPlaybackType(route) == MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE ||
                safeToString(route.description)?.contains("Cast", ignoreCase = true) == true ||
                safeToString(route.name)?.contains("Chromecast", ignoreCase = true) == true
        if (isCast) {
            safeToString(route.name)?.let { knownCastRouteNames.add(it) }
        }
    }

    /**
     * Asks a fresh MediaRouter for the selected live video route, then the selected live audio
     * route, and returns the first one with remote playback. Unlike checkAndRegisterCastRoute, a
     * name or description match alone is not enough here.
     */
    private fun getActiveCastRoute(context: Context): MediaRouter.RouteInfo? {
        return try {
            val mr = context.getSystemService(Context.MEDIA_ROUTER_SERVICE) as MediaRouter
            listOf(MediaRouter.ROUTE_TYPE_LIVE_VIDEO, MediaRouter.ROUTE_TYPE_LIVE_AUDIO).forEach { type ->
                val route = mr.getSelectedRoute(type)
                if (route != null && getPlaybackType(route) == MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE) return route
            }
            null
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Turns null into null and anything else into its String, so callers can chain ?. safely.
     */
    internal fun safeToString(charSequence: CharSequence?): String? = charSequence?.toString()

    /**
     * A missing route is treated as local playback, so it never counts as remote.
     */
    private fun getPlaybackType(route: MediaRouter.RouteInfo?): Int {
        return route?.playbackType ?: MediaRouter.RouteInfo.PLAYBACK_TYPE_LOCAL
    }

    // ─────────────────────────────────────────────────────────────────
    // MECHANISM 5: HDMI Detection
    // ─────────────────────────────────────────────────────────────────

    @Volatile internal var hdmiConnected = false
    /**
     * Kept so unregHdmi can unregister the same receiver instance.
     */
    private var hdmiReceiver: BroadcastReceiver? = null

    /**
     * Registers a receiver for HDMI audio plug broadcasts, then on API 23 and up seeds the current
     * state from the audio output devices. Below 23 the flag changes only when a broadcast
     * arrives.
     */
    private fun regHdmi(ctx: Context) {
        try {
            hdmiReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    if (intent.action == "android.intent.action.HDMI_AUDIO_PLUG") {
                        // A missing state extra defaults to 0 and is read as unplugged; any
                        // non-zero value means connected.
                        hdmiConnected = intent.getIntExtra("state", 0) != 0
                    }
                }
            }
            ctx.registerReceiver(hdmiReceiver, IntentFilter("android.intent.action.HDMI_AUDIO_PLUG"))

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val audioManager = ctx.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                // Any HDMI, HDMI ARC or HDMI eARC output device counts as connected at
                // registration time.
                hdmiConnected = audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                    .any {
                        it.type == AudioDeviceInfo.TYPE_HDMI ||
                                it.type == AudioDeviceInfo.TYPE_HDMI_ARC ||
                                it.type == AudioDeviceInfo.TYPE_HDMI_EARC
                    }
            }
        } catch (_: Throwable) {
        }
    }

    /**
     * The flag is reset even if unregistering throws, so a stale connection is not reported after
     * teardown.
     */
    private fun unregHdmi(ctx: Context) {
        try {
            hdmiReceiver?.let { ctx.unregisterReceiver(it) }
        } catch (_: Throwable) {
        }
        hdmiReceiver = null
        hdmiConnected = false
    }

    // ─────────────────────────────────────────────────────────────────
    // MECHANISM 6: Frame Jitter Detection
    // ─────────────────────────────────────────────────────────────────

    private var frameCb: Choreographer.FrameCallback? = null
    /**
     * lastFrame holds the System.nanoTime of the previous callback, with 0 meaning none yet.
     * frameTimes is a rolling window of whole-millisecond deltas, always read and written under
     * synchronized(frameTimes). baselineJitter stays at -1.0 until it is locked. frameCount counts
     * deltas, not callbacks.
     */
    internal val lastFrame  = AtomicLong(0L)
    internal val frameTimes = mutableListOf<Long>()
    @Volatile internal var baselineJitter = -1.0
    @Volatile internal var jitterHigh    = false
    internal var frameCount     = 0

    /**
     * Does nothing if a callback already exists. It must run on a thread with a Looper, because
     * Choreographer.getInstance belongs to the calling thread, which is why protectAdvanced and
     * the teardown methods go through mainHandler.
     */
    private fun startFrameMon() {
        if (frameCb != null) return

        frameCb = object : Choreographer.FrameCallback {
            override fun doFrame(frameTimeNanos: Long) {
                // Time is taken when the callback runs, not from frameTimeNanos, so each delta
                // includes any delay before the callback started.
                val now = System.nanoTime()
                val last = lastFrame.getAndSet(now)

                if (last > 0L) {
                    // Example: 16.7 ms between callbacks is stored as 16, because toLong truncates
                    // the fraction.
                    val deltaMs = (now - last) / 1_000_000.0

                    synchronized(frameTimes) {
                        // Dropping the oldest entry first keeps the window at 60 deltas at most.
                        if (frameTimes.size >= FRAME_BUFFER_SIZE) frameTimes.removeAt(0)
                        frameTimes.add(deltaMs.toLong())
                    }

                    // The very first callback only sets lastFrame, so frameCount reaches 30 on the
                    // 31st callback.
                    frameCount++

                    // Lock baseline after seeing 30 frames
                    if (frameCount == 30 && baselineJitter < 0) {
                        // The baseline is the standard deviation of the first 30 deltas. Example:
                        // deltas that are all 16 or 17 give a baseline of about 0.5.
                        synchronized(frameTimes) {
                            baselineJitter = calculateStdDev(frameTimes)
                        }
                    } else if (baselineJitter > 0 && frameCount > 30) {
                        // After the baseline is locked, every frame recomputes the spread over the
                        // last 60 deltas at most. Example: with a baseline of 1.0 the threshold is
                        // 2.5, so a window spread of 3.0 sets jitterHigh. If the baseline came out
                        // as exactly 0, the > 0 test keeps this branch from ever running.
                        synchronized(frameTimes) {
                            val currentJitter = calculateStdDev(frameTimes)
                            jitterHigh = currentJitter > baselineJitter * JITTER_THRESHOLD_MULTIPLIER
                        }
                    }
                }

                // The callback posts itself again, so it runs on every frame until stopFrameMon
                // removes it.
                Choreographer.getInstance().postFrameCallback(this)
            }

            // Population standard deviation, dividing by n. Example: [16, 16, 17, 17] has mean
            // 16.5 and squared deviations of 0.25 each, summing to 1.0; 1.0 divided by 4 is 0.25,
            // and its square root is 0.5.
            private fun calculateStdDev(values: List<Long>): Double {
                if (values.isEmpty()) return 0.0
                val mean = values.average()
                return Math.sqrt(values.sumOf { (it - mean) * (it - mean) } / values.size)
            }
        }

        try {
            // Starts the chain. If posting throws, frameCb stays set, so later calls to
            // startFrameMon return early.
            Choreographer.getInstance().postFrameCallback(frameCb!!)
        } catch (_: Throwable) {
        }
    }

    /**
     * Removes the callback, then resets the window, timestamp, baseline, flag and counter, so the
     * next start rebuilds the baseline from scratch.
     */
    private fun stopFrameMon() {
        frameCb?.let {
            try {
                Choreographer.getInstance().removeFrameCallback(it)
            } catch (_: Throwable) {
            }
        }
        frameCb = null
        synchronized(frameTimes) {
            frameTimes.clear()
        }
        lastFrame.set(0L)
        baselineJitter = -1.0
        jitterHigh = false
        frameCount = 0
    }

    // ─────────────────────────────────────────────────────────────────
    // MECHANISM 7: MediaProjection App Detection
    // ─────────────────────────────────────────────────────────────────

    private var mpPackages: MutableSet<String>? = null

    /**
     * Built only once and cached until destroy sets it back to null. It collects non-system
     * installed packages, other than this app, that declare a service of the media projection
     * foreground type, and then adds the fixed list. If the scan fails, the fixed list alone is
     * used.
     */
    private fun buildMpList(context: Context) {
        if (mpPackages != null) return

        try {
            val packages = mutableSetOf<String>()
            val installed = context.packageManager.getInstalledPackages(PackageManager.GET_SERVICES)

            installed.forEach { pkg ->
                // Skip packages without application info, system apps and this app
                val appInfo = pkg.applicationInfo ?: return@forEach
                // The system-app test uses only FLAG_SYSTEM from the application info.
                val isSystem = (appInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0

                if (!isSystem && pkg.packageName != context.packageName) {
                    pkg.services?.forEach { srv ->
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // The foreground service type is a bitmask and is read only on API 29
                            // and up. Below that, only the fixed list ends up in the set.
                            if ((srv.foregroundServiceType and
                                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION) != 0
                            ) {
                                packages.add(pkg.packageName)
                            }
                        }
                    }
                }
            }

            // ALWAYS add the known packages
            packages.addAll(SCREEN_RECORDING_PACKAGES)

            mpPackages = packages
        } catch (_: Throwable) {
            // A fresh mutable copy, so the cached set is never the shared immutable constant.
            mpPackages = SCREEN_RECORDING_PACKAGES.toMutableSet()
        }
    }

    /**
     * Returns null when buildMpList has not run. Otherwise it checks running foreground services
     * (up to 200), then each running process by process name and then by every package in its
     * pkgList, and returns the display label of the first match.
     */
    private fun detectMpApp(context: Context): String? {
        val targets = mpPackages ?: return null
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            @Suppress("DEPRECATION")
            am.getRunningServices(200)?.forEach { srv ->
                if (srv.foreground && targets.contains(srv.service.packageName))
                    return labelOf(context, srv.service.packageName)
            }
            am.runningAppProcesses?.forEach { proc ->
                if (targets.contains(proc.processName))
                    return labelOf(context, proc.processName)
                proc.pkgList?.forEach { pkg ->
                    if (targets.contains(pkg))
                        return labelOf(context, pkg)
                }
            }
            null
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Returns the installed app label when the package manager can resolve it. Otherwise it
     * capitalizes the last dot segment, for example com.example.deskdock becomes Deskdock;
     * replaceFirst hits index 0 because the first occurrence of the first character is the first
     * character itself.
     */
    private fun labelOf(context: Context, pkg: String) = try {
        context.packageManager.getApplicationLabel(
            context.packageManager.getApplicationInfo(pkg, 0)
        ).toString()
    } catch (_: Throwable) {
        // Fall back to the capitalized last segment of the package name
        pkg.substringAfterLast(".").let {
            if (it.isNotEmpty()) it.replaceFirst(it[0].toString(), it[0].uppercase()) else it
        }
    }

    /**
     * Maps a label from detectMpApp back to a package name. It looks in the fixed recording list
     * first, then in the cast list, and falls back to an empty string, which becomes the
     * package_name detail in getStatus.
     */
    private fun getAppPackageName(appName: String): String {
        return SCREEN_RECORDING_PACKAGES.firstOrNull {
            appName.contains(it.split(*charArrayOf()).last(), ignoreCase = true)
        } ?: OEM_CAST_PACKAGES.firstOrNull {
            appName.contains(it.split(*charArrayOf()).last(), ignoreCase = true)
        } ?: ""
    }

    // ─────────────────────────────────────────────────────────────────
    // MECHANISM 8: Extended Port Scanning
    // ─────────────────────────────────────────────────────────────────

    // stream / share tool ports
    private val STREAM_PORTS = listOf(
        8888, 8889, 9000, 53516, 7070, 5938, 5900, 5901, 5902,
        5500, 2701, 8080, 8443, 3000, 5000, 6000, 8000, 8008
    )
    // scrcpy ports — only checked if not debuggable
    private val SCRCPY_PORTS = listOf(27183, 27182, 27184)
    // adb ports — only checked if not debuggable
    private val ADB_PORTS    = listOf(5555, 5037, 5556, 5557)

    /**
     * Time of the last scan start, read and written only inside portScanLock.
     */
    private var lastPortScanTime = 0L
    private val portScanLock = Any()

    /**
     * The last open port found in each group, with null meaning none was open or no scan has
     * finished. They are written by the scan thread and read by getStatus, so they are volatile.
     */
    @Volatile private var cachedSharePort  : Int? = null
    @Volatile private var cachedScrcpyPort : Int? = null
    @Volatile private var cachedAdbPort    : Int? = null

    /** Trigger scan asynchronously; read cache synchronously from getStatus() */
    private fun triggerAsyncPortScan(ctx: Context) {
        // Throttles scans to one per 10 seconds. Example: calls at 0 s, 4 s and 11 s start scans
        // at 0 s and 11 s only. The timestamp is updated under the lock before the thread starts,
        // so two callers racing within the same window start just one scan.
        val now = System.currentTimeMillis()
        synchronized(portScanLock) {
            if (now - lastPortScanTime < 10_000L) return
            lastPortScanTime = now
        }
        // Each scan runs on a new thread, so getStatus only reads what an earlier scan left
        // behind; the first call after cleanup sees nulls. A port that does not answer costs up to
        // 50 ms, so the worst case for all 25 ports is about 1.25 s.
        Thread {
            try {
                // firstOrNull stops at the first open port, so list order decides which port is
                // reported.
                cachedSharePort  = STREAM_PORTS.firstOrNull  { isPortOpen(it) }
                // scrcpy + adb ports are skipped on debuggable builds
                if (!debuggableApp(ctx)) {
                    cachedScrcpyPort = SCRCPY_PORTS.firstOrNull { isPortOpen(it) }
                    cachedAdbPort    = ADB_PORTS.firstOrNull    { isPortOpen(it) }
                }
            } catch (_: Throwable) {}
        }.start()
    }

    /**
     * True only when connect completes without throwing; use closes the socket either way.
     */
    private fun isPortOpen(port: Int) = runCatching {
        @Suppress("BlockingMethodInNonBlockingContext")
        Socket().use { it.connect(InetSocketAddress("", port), 50) }
    }.isSuccess

    // ─────────────────────────────────────────────────────────────────
    // MECHANISM 9: Audio Submix Detection
    // ─────────────────────────────────────────────────────────────────

    private fun isAudioSubmixActive(context: Context): Boolean {
        // The first stage counts a REMOTE_SUBMIX output device on API 23 and up. The second stage
        // looks at active recordings on API 24 and up: no recordings means false, and the audio
        // source is compared only on API 29 and up. Example: on API 28 with one active recording,
        // the result is false.
        return try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager

            // Remote submix output device present
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val hasRemoteSubmixDevice = audioManager
                    .getDevices(AudioManager.GET_DEVICES_OUTPUTS)
                    .any { it.type == AudioDeviceInfo.TYPE_REMOTE_SUBMIX }

                if (hasRemoteSubmixDevice) return true
            }

            // Secondary check: an active recording uses the REMOTE_SUBMIX source
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val records = audioManager.activeRecordingConfigurations

                // If nothing is recording at all — definitely no submix
                if (records.isEmpty()) return false

                return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && records.any {
                    it.audioSource == MediaRecorder.AudioSource.REMOTE_SUBMIX
                }
            }

            false
        } catch (_: Throwable) {
            false
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // MECHANISM 10: Active Audio Recording Detection
    // Detects an active recording that captures the REMOTE_SUBMIX source
    // ─────────────────────────────────────────────────────────────────
    private fun isActiveAudioRecording(context: Context): Boolean {
        return try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            // Reports any active recording whose source is in captureStates, which holds only
            // REMOTE_SUBMIX, so it overlaps with the second stage of isAudioSubmixActive. It gives
            // false below API 24 and on any error.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                val captureStates = listOf(
                    MediaRecorder.AudioSource.REMOTE_SUBMIX,
                )

                val activeConfigs = audioManager.activeRecordingConfigurations

                activeConfigs.any { config ->
                    captureStates.contains(config.audioSource)
                }
            } else {
                false
            }
        } catch (_: Throwable) {
            false
        }
    }

    // OEM system display pattern — false positive filter
    private fun isOemSystemDisplay(name: String?): Boolean {
        // A null or empty name is not treated as an OEM display, so such displays still go through
        // the anomaly checks.
        if (name.isNullOrEmpty()) return false
        val n = name.lowercase()
        // When an OEM pattern matches, a malicious pattern still wins. Example: a display named
        // samsung hidden capture matches samsung and also hidden, so this returns false and the
        // display is checked.
        if (OEM_SYSTEM_DISPLAY_PATTERNS.none { n.contains(it) }) return false
        // Even if OEM pattern matches, a known attack name overrides
        return MALICIOUS_ONLY_PATTERNS.none { n.contains(it) }
    }

    // Virtual display — flag and geometry check, then name check
    private fun detectAnomalousVirtualDisplay(context: Context): String? {
        // Skips the default display, displays that are off, and displays accepted as OEM system
        // displays. It returns a description for the first display that fails either the flag and
        // geometry test or the name test.
        return try {
            val dm = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
            dm.displays.forEach { display ->
                if (display.displayId == Display.DEFAULT_DISPLAY || display.state == Display.STATE_OFF) return@forEach

                val name = display.name
                if (isOemSystemDisplay(name)) return@forEach

                // Infix and binds tighter than !=, so each of these lines reads as (flags and
                // FLAG_X) != 0.
                val isPresentation = display.flags and Display.FLAG_PRESENTATION != 0
                val isPrivate      = display.flags and Display.FLAG_PRIVATE      != 0
                val isSecure       = display.flags and Display.FLAG_SECURE       != 0

                val metrics = DisplayMetrics().apply { display.getRealMetrics(this) }
                // Example: 160 dpi at 1280×720 meets all three limits, while 320 dpi fails the
                // density limit and 160 dpi at 640×480 fails the width limit.
                val isKnownBadGeometry = metrics.densityDpi <= 160
                        && metrics.widthPixels >= 720
                        && metrics.heightPixels >= 480

                // Needs three things together: the display is not secure, it is a presentation or
                // private display, and the geometry matches. A secure display never returns from
                // this branch.
                if (!isSecure && (isPresentation || isPrivate) && isKnownBadGeometry)
                    return "Insecure Virtual Presentation Display Detected: ${display.name ?: display.displayId}"

                // The name test is separate from the flags. Any display whose lowercased name
                // contains a malicious pattern is reported even if its flags and geometry pass.
                val nameLow = display.name?.lowercase() ?: ""
                if (MALICIOUS_ONLY_PATTERNS.any { nameLow.contains(it) })
                    return "Malicious Virtual Display Detected: ${display.name}"
            }
            null
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Infix and binds tighter than !=, so this tests whether the FLAG_DEBUGGABLE bit is set.
     */
    private fun debuggableApp(context: Context): Boolean =
        context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    // ════════════════════════════════════════════════════════════════
    // ⚖️ MASTER DETECTION ORCHESTRATOR
    // ════════════════════════════════════════════════════════════════

    fun protectAdvanced(activity: Activity) {
        // Each helper catches its own errors, so one failing step does not stop the ones after it;
        // the outer catch only logs. The baseline is captured before the display listener starts,
        // so displays present now are never reported as new. Frame monitoring is posted to the
        // main handler because the Choreographer belongs to the thread that calls it.
        try {
            // Android 12+: prevent overlay attacks
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    // Needs API 31, and any failure is ignored so the remaining setup still runs.
                    activity.window.setHideOverlayWindows(true)
                } catch (_: Throwable) {
                }
            }

            // Android 15+: register screen recording callback
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                // The recording callback is registered only on API 35 and up, and getStatus reads
                // isBeingRecorded only on those versions.
                regRecCb(activity)
            }

            // HDMI detection
            regHdmi(activity)

            // Build package list
            buildMpList(activity)

            // Start frame monitoring on the main thread
            mainHandler.post { startFrameMon() }

            // Display/Media Router monitoring
            captureBaselineDisplays(activity)
            // Runs after the baseline is captured; in the other order, displays present at start
            // could be reported.
            startDisplayListener(activity)
            startMediaRouterMonitoring(activity)

        } catch (e: Throwable) {
            logError("Protection init failed: ${e.message}")
        }
    }

    fun cleanup(activity: Activity) {
        // Unregisters every listener and resets the detection flags, but keeps the cached package
        // list, so the next protectAdvanced skips the installed-package scan. destroy also drops
        // that list.
        try {
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                unregRecCb(activity)
            }
            unregHdmi(activity)
            // Posted so removal runs on the main thread that owns the Choreographer. The direct
            // resets below take effect right away, and the posted stop repeats them when it runs.
            mainHandler.post { stopFrameMon() }
            stopDisplayListener(activity)
            stopMediaRouterMonitoring(activity)
            // Cancels a pending display reset, which could otherwise clear a detection made in the
            // next session.
            mainHandler.removeCallbacks(displayResetRunnable)

            // reset detection state for next session
            baselineDisplayIds.clear()
            knownCastRouteNames.clear()
            newDisplayDetected       = false
            newDisplayName           = ""
            detectedDisplayId        = -1
            baselineJitter           = -1.0
            jitterHigh               = false
            frameCount               = 0
            cachedSharePort          = null
            cachedScrcpyPort         = null
            cachedAdbPort            = null

        } catch (_: Throwable) {
        }
    }

    fun destroy(context: Context) {
        // Does the same teardown as cleanup, also clears the frame window and the package cache,
        // and leaves the window flags alone. The recording callback is removed only when the
        // context is an Activity.
        try {
            // Stop all monitoring FIRST
            stopDisplayListener(context)
            stopMediaRouterMonitoring(context)
            unregHdmi(context)
            mainHandler.post { stopFrameMon() }
            // Cancel pending display reset
            mainHandler.removeCallbacks(displayResetRunnable)

            // Android 15 callback
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                (context as? Activity)?.let { unregRecCb(it) }
            }

            // Clear ALL state
            baselineDisplayIds.clear()
            knownCastRouteNames.clear()
            synchronized(frameTimes) { frameTimes.clear() }
            // Forces buildMpList to rescan the installed packages on the next protectAdvanced.
            mpPackages = null

            newDisplayDetected = false
            newDisplayName     = ""
            detectedDisplayId  = -1
            baselineJitter     = -1.0
            jitterHigh         = false
            frameCount         = 0
            isBeingRecorded    = false
            hdmiConnected      = false
            cachedSharePort    = null
            cachedScrcpyPort   = null
            cachedAdbPort      = null

        } catch (e: Throwable) {
            logError("Destroy failed: ${e.message}")
        }
    }

    /**
     * Main-looper handler shared by the frame monitor start and stop and by the delayed display
     * reset. It is created when the object is first used.
     */
    internal val mainHandler        = Handler(Looper.getMainLooper())

    // Clears the new-display state once the detected display is gone
    private val displayResetRunnable = object : Runnable {
        // A single shared instance, so postDelayed and removeCallbacks refer to the same runnable.
        override fun run() {
            newDisplayDetected = false
            newDisplayName = ""
            detectedDisplayId = -1
        }
    }

    // ─────────────────────────────────────────────────────────────────
    // THE MASTER getStatus() ENTRY POINT
    // ─────────────────────────────────────────────────────────────────

    fun getStatus(ctx: Context): ShieldStatus {
        // Runs its checks in a fixed priority order and returns at the first hit: recording, new
        // display, Wi-Fi Direct, cast route, audio submix, audio capture, HDMI, anomalous display,
        // running app, then cached ports. An exception in the first block gives a non-attack LOW
        // status and skips the rest. The later blocks swallow their own errors and fall through to
        // the next check.
        val sdk = Build.VERSION.SDK_INT
        try {
            // Trigger async port scan — never blocks getStatus()
            triggerAsyncPortScan(ctx)

            // ── OFFICIAL_API: Android 15+ screen recording ────────────
            if (sdk >= Build.VERSION_CODES.VANILLA_ICE_CREAM && isBeingRecorded) {
                return hit(
                    type        = AttackType.SCREEN_RECORDING_OFFICIAL,
                    desc        = "Native Android 15 Screen Recording Active",
                    conf        = Confidence.OFFICIAL_API,
                    extraDetails = mapOf("api_level" to sdk)
                )
            }

            // ── New physical/virtual display added ──────────
            if (newDisplayDetected) {
                val dm = ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
                // Confirms that the remembered display still exists. Example: if display 7 was
                // removed, no display matches, the flag is cleared here without waiting for the
                // reset, and checking moves on.
                dm.displays.firstOrNull { it.displayId == detectedDisplayId }?.let {
                    return hit(
                        type        = AttackType.NEW_DISPLAY_MIRROR,
                        desc        = "New External Display: $newDisplayName",
                        conf        = Confidence.HIGH,
                        extraDetails = mapOf(
                            "display_name" to newDisplayName,
                            "display_id"   to detectedDisplayId
                        )
                    )
                } ?: run { newDisplayDetected = false }
            }

            // ── CONFIRMED: WiFi Direct connection ────────────────────
            if (isWifiDirectActiveSync()) {
                // A live check of the network interfaces on every call, not a cached flag.
                return hit(
                    type        = AttackType.MIRACAST_WIFI_DIRECT,
                    desc        = "WiFi Direct Miracast Session Active",
                    conf        = Confidence.CONFIRMED,
                    extraDetails = mapOf("protocol" to "Miracast")
                )
            }

            // ── Active Chromecast ──────────────────────────
            getActiveCastRoute(ctx)?.let { route ->
                val routeName = safeToString(route.name) ?: "Unknown Route"
                // Only a selected route with remote playback reaches this point; see
                // getActiveCastRoute.
                return hit(
                    type        = AttackType.CHROMECAST_MEDIA_ROUTE,
                    desc        = "Google Cast Route: $routeName",
                    conf        = Confidence.OFFICIAL_API,
                    extraDetails = mapOf("route_name" to routeName)
                )
            }

            // ── HIGH: Audio Submix ──────────────────
            if (isAudioSubmixActive(ctx)) {
                return hit(
                    type        = AttackType.AUDIO_SUBMIX_ACTIVE,
                    desc        = "Remote Audio Submix Active",
                    conf        = Confidence.HIGH,
                    extraDetails = mapOf("method" to "AudioSubsystem")
                )
            }

            // ── HIGH: Active audio recording ──────────────────────────
            if (isActiveAudioRecording(ctx)) {
                return hit(
                    type = AttackType.ACTIVE_AUDIO_CAPTURE,
                    desc = "Active Audio Recording Config Detected",
                    conf = Confidence.HIGH,
                    extraDetails = mapOf("source" to "RecordingConfig")
                )
            }

            // ── HIGH: HDMI connected ─────────────────────────────────
            if (hdmiConnected) {
                return hit(
                    type        = AttackType.HDMI_CONNECTED,
                    desc        = "Physical HDMI Connection Detected",
                    conf        = Confidence.HIGH,
                    extraDetails = mapOf("connection_type" to "Physical")
                )
            }

        } catch (_: Throwable) { return ShieldStatus(false, AttackType.NONE, "Detection error (safe mode)", isProtected = true, confidence = Confidence.LOW, androidVersion = Build.VERSION.SDK_INT) }

        // ── CONFIRMED: Anomalous virtual display ──
        try { detectAnomalousVirtualDisplay(ctx)?.let { desc ->
            return hit(
                type         = AttackType.THIRD_PARTY_DISPLAY,
                desc         = desc,
                conf         = Confidence.CONFIRMED,
                extraDetails = mapOf("analysis" to "displayNameCheck")
            )
        } } catch (_: Throwable) {}

        // ── Package scan — fast, no network ──────────────────────────
        try { detectMpApp(ctx)?.let { appName ->
            return hit(
                type        = AttackType.MEDIA_PROJECTION_APP,
                desc        = "Screen Sharing App Running: $appName",
                conf        = Confidence.HIGH,
                extraDetails = mapOf(
                    "package_name" to getAppPackageName(appName)
                )
            )
        } } catch (_: Throwable) {}

        // ── Cached port scan results ─────────────
        try {
            // These values come from the last finished background scan, not from this call. The
            // share port is reported with the MEDIA_PROJECTION_APP type.
            cachedSharePort?.let { port ->
                return hit(AttackType.MEDIA_PROJECTION_APP, "Local Streaming Server Port Open: $port",
                    Confidence.CONFIRMED, mapOf("port" to port))
            }
            cachedScrcpyPort?.let { port ->
                return hit(AttackType.SCRCPY_MIRROR, "scrcpy Debug Bridge Port Open: $port",
                    Confidence.CONFIRMED, mapOf("port" to port))
            }
            cachedAdbPort?.let { port ->
                val type = if (port == 5555) AttackType.ADB_WIRELESS else AttackType.ADB_SERVER
                return hit(type, "ADB Connection: Port $port",
                    Confidence.CONFIRMED, mapOf("port" to port))
            }
        } catch (_: Throwable) {
            return ShieldStatus(false, AttackType.NONE, "Detection error (safe mode)", isProtected = true, confidence = Confidence.LOW, androidVersion = Build.VERSION.SDK_INT)
        }

        // No check matched. The result carries the protectionLevel string as a detail and
        // OFFICIAL_API confidence.
        return ShieldStatus(
            isConfirmedAttack = false,
            attackType        = AttackType.NONE,
            attackDescription = "System secure",
            isProtected       = true,
            confidence        = Confidence.OFFICIAL_API,
            androidVersion    = sdk,
            details           = mapOf("security_level" to protectionLevel)
        )
    }

    // ════════════════════════════════════════════════════════════════
    // 📊 ENUMS & DATA CLASSES
    // ════════════════════════════════════════════════════════════════

    enum class AttackType {
        /**
         * Used for every non-attack status: the all-clear result and both error fallbacks.
         */
        NONE,

        SCREEN_RECORDING_OFFICIAL,   // Android 15 screen recording active
        NEW_DISPLAY_MIRROR,          // New display connected
        MIRACAST_WIFI_DIRECT,        // WiFi Direct session active
        CHROMECAST_MEDIA_ROUTE,      // Cast route selected by MediaRouter API
        HDMI_CONNECTED,              // Physical HDMI connection detected
        THIRD_PARTY_DISPLAY,         // Suspicious virtual display

        // SUSPECTED — behavioral, not confirmed by OS
        FRAME_JITTER,                // Statistical side-channel

        // KNOWN TOOLS
        MEDIA_PROJECTION_APP,        // Screen sharing app running or streaming port open
        SCRCPY_MIRROR,               // scrcpy port open
        ADB_WIRELESS,                // ADB port 5555 bound
        ADB_SERVER,                  // ADB server port 5037/5556/5557

        // AUDIO-BASED
        AUDIO_SUBMIX_ACTIVE,
        ACTIVE_AUDIO_CAPTURE,
    }

    /**
     * Confidence level for each detection result.
     *
     * Use this to decide how aggressively to act:
     *
     *   OFFICIAL_API / CONFIRMED  → safe to show strong warning to user
     *   HIGH                      → block sensitive action
     *   MEDIUM                    → log it, take soft action
     *   LOW                       → log only, do NOT interrupt user
     */
    enum class Confidence(val weight: Int) {
        /**
         * Weights go down by one per level, from 5 for OFFICIAL_API to 1 for LOW.
         */
        OFFICIAL_API(5),   // Android API confirmation
        CONFIRMED(4),      // OS-level confirmation
        HIGH(3),           // System service active
        MEDIUM(2),
        LOW(1)             // Heuristic / behavioral signal
    }

    /**
     * Every status built in this object has isProtected set to true. isConfirmedAttack is true
     * only in statuses built by hit.
     */
    data class ShieldStatus(
        val isConfirmedAttack: Boolean,
        val attackType: AttackType,
        val attackDescription: String,
        val isProtected: Boolean,
        val confidence: Confidence,
        val androidVersion: Int,
        val details: Map<String, Any> = emptyMap()
    )

    // ════════════════════════════════════════════════════════════════
    // 🔧 HELPER: Build ShieldStatus with correct confidence level
    // ════════════════════════════════════════════════════════════════

    private fun hit(
        type        : AttackType,
        desc        : String,
        conf        : Confidence,
        extraDetails: Map<String, Any> = emptyMap()
    ): ShieldStatus {
        /**
         * Logged only when debugMode is on.
         */
        logWarning("🛡️ ScreenShield Hit: $desc [Confidence: $conf]")
        /**
         * The Android version is read at the time of the call, and the details map is passed
         * through as given.
         */
        return ShieldStatus(
            isConfirmedAttack = true,
            attackType        = type,
            attackDescription = desc,
            isProtected       = true,
            confidence        = conf,
            androidVersion    = Build.VERSION.SDK_INT,
            details           = extraDetails
        )
    }

    // ════════════════════════════════════════════════════════════════
    // 🔧 HELPERS
    // ════════════════════════════════════════════════════════════════

    private fun calculateScore(ctx: Context): Pair<Int, List<String>> {
        // Adds fixed weights for each signal present: new display 5, Wi-Fi Direct 4, HDMI 5, open
        // SCRCPY_PORTS entry 6, running app 3, high frame jitter 1, for a maximum of 24. Example:
        // HDMI plus a running app gives 8 with two reasons. An exception keeps the score and
        // reasons gathered up to that point.
        var score   = 0
        val reasons = mutableListOf<String>()
        try {
            if (newDisplayDetected)    { score += 5; reasons.add("New display detected") }
            if (isWifiDirectActiveSync()) { score += 4; reasons.add("WiFi Direct active") }
            if (hdmiConnected)         { score += 5; reasons.add("HDMI connected") }
            if (cachedScrcpyPort != null)     { score += 6; reasons.add("scrcpy detected") }
            // Re-runs the running-process lookup on each call, so it returns null until
            // buildMpList has filled the package set.
            val mpApp = detectMpApp(ctx)
            if (mpApp != null) { score += 3; reasons.add("MediaProjection app: $mpApp") }
            if (jitterHigh)              { score += 1; reasons.add("Frame jitter") }
        } catch (_: Throwable) {}
        return score to reasons
    }

    /**
     * Branches are tested from top to bottom and the first matching range wins. Example: SDK 33
     * falls between S_V2 and UPSIDE_DOWN_CAKE and gives HIGH - Android 12-14.
     */
    val protectionLevel: String get() = when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM -> "MAXIMUM - Android 15+"
        Build.VERSION.SDK_INT in Build.VERSION_CODES.S_V2..Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> "HIGH - Android 12-14"
        Build.VERSION.SDK_INT in Build.VERSION_CODES.R..Build.VERSION_CODES.S -> "MEDIUM-HIGH - Android 11"
        Build.VERSION.SDK_INT == Build.VERSION_CODES.Q -> "MEDIUM - Android 10"
        Build.VERSION.SDK_INT in Build.VERSION_CODES.M..Build.VERSION_CODES.P -> "BASE - Android 6-9"
        else -> "MINIMAL - Android < 6"
    }

    /**
     * All three loggers do nothing unless debugMode is true, and all use the ScreenShield tag.
     */
    private fun logError(msg: String)   { if (debugMode) Log.e("ScreenShield", msg) }
    private fun logWarning(msg: String) { if (debugMode) Log.w("ScreenShield", msg) }
    private fun logDebug(msg: String)   { if (debugMode) Log.d("ScreenShield", "" + msg) }
}
