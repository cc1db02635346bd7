/*
 * Keeps Android's FLAG_SECURE set or cleared on individual activities, and can build a solid or
 * blurred view that covers an activity's content. Calling install or blockScreen once records the
 * Application and registers a process lifecycle observer and activity callbacks; uninstall removes
 * them and clears all tracked state. Activities are tracked by System.identityHashCode in a set of
 * secured ids and in two maps of weak references, so this singleton never keeps an activity alive.
 * The public flag methods run their work through the activity's runOnUiThread, and the log tags,
 * view tag and system service name are stored as AES-GCM bytes that decryptString turns back into
 * text.
 */
package ai.norvaza.devicesecurity.core

import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.hardware.display.DisplayManager
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.ProcessLifecycleOwner
import java.lang.ref.WeakReference
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.Job
import unnamed.ProcessUtils

/**
 * As a Kotlin object there is one instance per process, so every caller shares the fields below;
 * the collections are plain mutable ones with no locking.
 */
object SenseSecureScreenManager {

    /**
     * Decrypted once, on first access to the object; the overlay factories below set it as the tag
     * of each view they create, so those views carry a common marker.
     */
    private val tag = decryptString(
        byteArrayOf(
            55, -126, -34, -10, -126, -122, -102, 5, -101, 110,
            76, -8, 3, 31, 31, -50, -32, 7, -72, -109,
            59, 95, 59, -75, 22, -98, -39, -92, 84, -5,
            -126, -125, -29, -70, -19, -3, -3, -11, -45, 47,
            17, -73, -27, -46, -101, 67, -75, 7, 91, 12,
            -35, 120, -101, -72, -40
        )
    )

    /**
     * Non-null means registration has already happened; install and blockScreen return early on
     * that, and uninstall resets it.
     */
    private var application: Application? = null
    /**
     * Held weakly so the stored activity can still be collected after it is destroyed;
     * getHostActivity then returns null, just as it does when nothing was set.
     */
    private var hostActivityRef: WeakReference<Activity>? = null

    fun setHostActivity(activity: Activity?) {
        // Passing null clears the stored activity rather than wrapping null.
        hostActivityRef = activity?.let { WeakReference(it) }
    }

    fun getHostActivity(): Activity? {
        return hostActivityRef?.get()
    }

    /**
     * Both registrations are kept so uninstall can remove exactly the instances that were added.
     */
    private var lifecycleCallbacks: Application.ActivityLifecycleCallbacks? = null
    private var lifecycleObserver: DefaultLifecycleObserver? = null
    /**
     * Assigned only in registerLifecycleCallbacks; reading it before a successful install throws
     * UninitializedPropertyAccessException.
     */
    internal lateinit var displayManager: DisplayManager

    /**
     * uninstall cancels this job and sets it to null.
     */
    internal var job: Job? = null

    /**
     * Used as addOverlay's default argument, which Kotlin evaluates on every call, so reassigning
     * it changes the default for later calls.
     */
    internal var defaultConfig = SenseScreenOverlayConfig()

    /**
     * Both maps use the same identityHashCode key for an activity; detachOverlay reads one entry
     * from each and removes both together.
     */
    private val overlayViews = mutableMapOf<Int, WeakReference<View>>()
    private val overlayManagers = mutableMapOf<Int, WeakReference<WindowManager>>()

    // ─── Screenshot Blocking ──────────────────────────────────────────────────

    @Volatile
    internal var screenshotBlockDisabled: Boolean = false

    /**
     * Identity hash codes of activities this object has set FLAG_SECURE on; it stores ints rather
     * than references, so it holds no activity alive.
     */
    private val blockedActivities = mutableSetOf<Int>()

    /**
     * The display manager is fetched first, so a failed lookup or a ClassCastException from the
     * cast stops registration before any observer is added, and install then resets application.
     */
    private fun registerLifecycleCallbacks(app: Application, context: Context) {
        displayManager = app.getSystemService(
            decryptString(
                byteArrayOf(
                    -39, 6, 42, -26,
                    -17, 92, 81, -36,
                    -18, -41, 108, -81,
                    -98, -23, 122, -126,
                    -96, -46, 92, -1,
                    -94, 74, 125, 66,
                    -68, 41, -91, 111,
                    -38, -81, -41, 1,
                    -31, -118, 23
                )
            )
        ) as DisplayManager

        lifecycleObserver = newLifecycleObserver()
        // lifecycleObserver was assigned on the previous line, so the !! cannot throw here.
        ProcessLifecycleOwner.get().lifecycle.addObserver(lifecycleObserver!!)

        lifecycleCallbacks = newActivityCallbacks(context)
        app.registerActivityLifecycleCallbacks(lifecycleCallbacks)
    }

    // ─── Overlay Creation ─────────────────────────────────────────────────────

    private fun createSolidOverlay(
        activity: Activity,
        config: SenseScreenOverlayConfig
    ): View = View(activity).apply {
        // Inside apply, a bare tag would mean View.tag; the qualified receiver reads this object's
        // decrypted tag instead.
        tag = this@SenseSecureScreenManager.tag
        setBackgroundColor(config.solidColor)
    }

    /**
     * Snapshots the decor view at its current size; if the decor is not laid out yet, with a width
     * or height of 0, createBitmap throws IllegalArgumentException and the catch below returns a
     * solid overlay.
     */
    private fun createBlurredOverlay(
        activity: Activity,
        decor: ViewGroup,
        config: SenseScreenOverlayConfig
    ): View = try {
        val bitmap = Bitmap.createBitmap(
            decor.width,
            decor.height,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        // Filling with the solid color first makes transparent regions of the decor show that
        // color in the blur instead of staying transparent.
        canvas.drawColor(config.solidColor)
        decor.draw(canvas)

        val blurred = blurBitmap(
            bitmap,
            config.downscaleFactor,
            config.blurRadius
        )
        // blurBitmap hands back its own upscaled bitmap, so the full-size capture is recycled here
        // to release its pixel memory.
        bitmap.recycle()

        ImageView(activity).apply {
            tag = this@SenseSecureScreenManager.tag
            setImageBitmap(blurred)
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
    } catch (e: Exception) {
        Log.e(
            decryptString(
                byteArrayOf(
                    -49, -86, -63, 6,
                    109, -13, -8, -45,
                    75, -69, -12, -56,
                    35, -116, -16, 46,
                    72, -90, 103, 10,
                    49, -121, 38, -97,
                    75, -19, -108, 16,
                    80, -20, 46, -27,
                    -66, -63, -95, -3,
                    26, -59, 71
                )
            ),
            "Blur capture failed, falling back to solid: ${e.message}",
            e
        )
        // Any failure during capture or blur still yields a cover view, just without the blur.
        createSolidOverlay(activity, config)
    }

    // ─── Blur Implementation (Pure Kotlin) ────────────────────────────────────

    private fun blurBitmap(
        source: Bitmap,
        downscaleFactor: Float,
        radius: Int
    ): Bitmap {
        // Example: a 1080x2400 source with a factor of 0.25 is blurred at 270x600;
        // coerceAtLeast(1) keeps a very small factor from producing a zero dimension, which
        // createScaledBitmap rejects.
        val sw = (source.width * downscaleFactor).toInt().coerceAtLeast(1)
        val sh = (source.height * downscaleFactor).toInt().coerceAtLeast(1)

        val scaled = Bitmap.createScaledBitmap(source, sw, sh, true)
        // The radius is clamped to 1..25, so 40 becomes 25 and 0 becomes 1; this caps the
        // per-pixel work at 51 samples per pass.
        val safeRadius = radius.coerceIn(1, 25)
        val result = boxBlur(scaled, safeRadius)
        scaled.recycle()

        // Scaling the small blurred image back up with filtering softens it further, on top of the
        // box blur.
        val blurredFull = Bitmap.createScaledBitmap(result, source.width, source.height, true)
        result.recycle()

        return blurredFull
    }

    /**
     * Averages each pixel with its horizontal neighbours only, over three passes, working on one
     * int array in place.
     */
    private fun boxBlur(bitmap: Bitmap, radius: Int): Bitmap {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)

        // Repeating a box filter three times gives a smoother, more bell-shaped falloff than a
        // single pass.
        repeat(3) {
            for (y in 0 until h) {
                for (x in 0 until w) {
                    var r = 0
                    var g = 0
                    var b = 0
                    var count = 0

                    // Edge samples are clamped to the row: at x=0 with radius 2 the columns read
                    // are 0,0,0,1,2, so count is always 2*radius+1.
                    for (kx in -radius..radius) {
                        val sx = (x + kx).coerceIn(0, w - 1)
                        // Because the array is updated in place, samples to the left of x already
                        // hold averages from the current pass.
                        val pixel = pixels[y * w + sx]
                        r += (pixel shr 16) and 0xFF
                        g += (pixel shr 8) and 0xFF
                        b += pixel and 0xFF
                        count++
                    }

                    // Alpha is forced to 0xFF and each channel is truncated by integer division;
                    // for example, a red sum of 1022 over 5 samples gives 204.
                    pixels[y * w + x] =
                        (0xFF shl 24) or ((r / count) shl 16) or
                                ((g / count) shl 8) or (b / count)
                }
            }
        }

        // A new bitmap is built from the array; the input bitmap's pixels are left unchanged.
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
    }

    // ─── Screenshot Blocking ──────────────────────────────────────────────────

    /**
     * Allow screenshots and mark screenshot blocking as disabled.
     */
    private fun allowScreenshots(activity: Activity) {
        // This flag is shared by the whole object, even though only one activity's window changes
        // here.
        screenshotBlockDisabled = true

        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        blockedActivities.remove(System.identityHashCode(activity))
    }

    /**
     * Prevent screenshots and mark screenshot blocking as enabled.
     */
    private fun blockScreenshots(activity: Activity) {
        // Resets the shared flag before securing the window; enableSecureFlag records the id again
        // in the set.
        screenshotBlockDisabled = false

        enableSecureFlag(activity)
        blockedActivities.add(System.identityHashCode(activity))
    }

    /**
     * Setting FLAG_SECURE in both value and mask turns only that bit on and leaves the window's
     * other flags as they were.
     */
    private fun enableSecureFlag(activity: Activity) {
        activity.window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        blockedActivities.add(System.identityHashCode(activity))
    }

    /**
     * Remove FLAG_SECURE from an activity.
     */
    private fun disableSecureFlag(activity: Activity) {
        // Clearing the flag affects this activity's window only and leaves screenshotBlockDisabled
        // unchanged.
        activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        blockedActivities.remove(System.identityHashCode(activity))
    }

    /**
     * Set the FLAG_SECURE flag.
     */
    private fun applySecureFlag(activity: Activity) {
        // Same window call and bookkeeping as enableSecureFlag.
        activity.window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        blockedActivities.add(System.identityHashCode(activity))
    }

    /**
     * Remove the overlay registered for an activity and release its bitmap.
     */
    private fun detachOverlay(activity: Activity) {
        try {
            val key = System.identityHashCode(activity)
            val view = overlayViews[key]?.get()
            val manager = overlayManagers[key]?.get()

            if (view != null && manager != null) {
                // Its bitmap is recycled first, and the drawable is then set to null so the view
                // never tries to draw a recycled bitmap.
                if (view is ImageView) {
                    val drawable = view.drawable
                    if (drawable is BitmapDrawable) {
                        val bitmap = drawable.bitmap
                        if (bitmap != null && !bitmap.isRecycled) {
                            bitmap.recycle()
                        }
                    }
                    view.setImageDrawable(null)
                }

                try {
                    // WindowManager throws IllegalArgumentException when the view is not attached
                    // to it; that case is only logged.
                    manager.removeView(view)
                } catch (e: IllegalArgumentException) {
                    Log.e(
                        decryptString(
                            byteArrayOf(
                                -49, -86, -63, 6,
                                109, -13, -8, -45,
                                75, -69, -12, -56,
                                35, -116, -16, 46,
                                72, -90, 103, 10,
                                49, -121, 38, -97,
                                75, -19, -108, 16,
                                80, -20, 46, -27,
                                -66, -63, -95, -3,
                                26, -59, 71
                            )
                        ),
                        "removeOverlay: view already detached: ${e.message}"
                    )
                }
            }

            // Both entries are dropped even when the weak references were already cleared, so no
            // stale keys stay in the maps.
            overlayViews.remove(key)
            overlayManagers.remove(key)
        } catch (e: Exception) {
            Log.e(
                decryptString(
                    byteArrayOf(
                        -49, -86, -63, 6,
                        109, -13, -8, -45,
                        75, -69, -12, -56,
                        35, -116, -16, 46,
                        72, -90, 103, 10,
                        49, -121, 38, -97,
                        75, -19, -108, 16,
                        80, -20, 46, -27,
                        -66, -63, -95, -3,
                        26, -59, 71
                    )
                ),
                "removeOverlay failed: ${e.message}",
                e
            )
        }
    }

    // ─── String Decryption ────────────────────────────────────────────────────

    private fun decryptString(data: ByteArray): String? {
        // The AES key is keyEncoded XOR maskEncoded; both are placeholder values here.
        val keyEncoded = ByteArray(32)
        val maskEncoded = ByteArray(32)
        // The 32-byte key is rebuilt byte by byte with XOR on every call and is never cached.
        val keyBytes = ByteArray(32)
        for (i in 0 until 32) {
            keyBytes[i] = (keyEncoded[i].toInt() xor maskEncoded[i].toInt()).toByte()
        }
        try {

            // Layout: the first 12 bytes are the GCM nonce, and the rest is the ciphertext
            // followed by the 16-byte tag that GCMParameterSpec(128) expects. Input shorter than
            // 12 bytes makes copyOfRange throw, which ends up in the catch below.
            val iv = data.copyOfRange(0, 12)
            val ciphertext = data.copyOfRange(12, data.size)


            val keySpec = SecretKeySpec(keyBytes, "AES")
            val gcmSpec = GCMParameterSpec(128, iv)

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(Cipher.DECRYPT_MODE, keySpec, gcmSpec)
            // doFinal checks the GCM tag, so any altered byte makes it throw AEADBadTagException
            // rather than return wrong text.
            val decrypted = cipher.doFinal(ciphertext)

            return String(decrypted, Charsets.UTF_8)
        } catch (e: Throwable) {
            // Every Throwable leads to ProcessUtils.exitProcess(1); the null return is reached
            // only if that call returns.
            ProcessUtils.exitProcess(1)
            return null
        }
    }

    fun install(context: Context) {
        try {
            if (application != null) return
            // A context whose applicationContext is not an Application returns quietly and leaves
            // the manager uninstalled.
            val app = context.applicationContext as? Application ?: return
            application = app
            registerLifecycleCallbacks(app, context)
        } catch (e: Exception) {
            // A failed registration leaves the manager uninstalled, so a later call can try again.
            application = null
            e.printStackTrace()
        }
    }

    /**
     * Runs the same one-time registration as install, using the activity's application context; it
     * does not change any window flags itself.
     */
    fun blockScreen(currentActivity: Activity) {
        try {
            if (application != null) return
            val app =
                currentActivity.applicationContext as? Application ?: return
            application = app
            registerLifecycleCallbacks(app, currentActivity.applicationContext)
        } catch (e: Exception) {
            application = null
            e.printStackTrace()
        }
    }

    /**
     * Callbacks are unregistered before application is set to null, because the unregister call
     * needs that reference; errors from it are ignored.
     */
    fun uninstall() {
        job?.cancel()
        job = null

        lifecycleCallbacks?.let {
            try {
                application?.unregisterActivityLifecycleCallbacks(it)
            } catch (e: Exception) {
            }
        }

        lifecycleObserver?.let {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(it)
        }

        lifecycleCallbacks = null
        lifecycleObserver = null
        application = null
        hostActivityRef = null
        overlayViews.clear()
        overlayManagers.clear()
        // Only the bookkeeping is cleared here; windows that already have FLAG_SECURE keep it.
        blockedActivities.clear()
    }

    /**
     * runOnUiThread runs the action inline when called on the UI thread, so only then do errors
     * from allowScreenshots reach this catch; a posted action's errors surface on the main looper
     * instead.
     */
    fun disableScreenshotBlock(activity: Activity) {
        try {
            activity.runOnUiThread {
                allowScreenshots(activity)
            }
        } catch (e: Exception) {
            Log.e(
                decryptString(
                    byteArrayOf(
                        -49, -86, -63, 6,
                        109, -13, -8, -45,
                        75, -69, -12, -56,
                        35, -116, -16, 46,
                        72, -90, 103, 10,
                        49, -121, 38, -97,
                        75, -19, -108, 16,
                        80, -20, 46, -27,
                        -66, -63, -95, -3,
                        26, -59, 71
                    )
                ),
                "disableScreenshotBlock failed: ${e.message}",
                e
            )
        }
    }

    /**
     * Same scheduling and error handling as disableScreenshotBlock, but it secures the window and
     * sets the shared flag back to false.
     */
    fun enableScreenshotBlock(activity: Activity) {
        try {
            activity.runOnUiThread {
                blockScreenshots(activity)
            }
        } catch (e: Exception) {
            Log.e(
                decryptString(
                    byteArrayOf(
                        -49, -86, -63, 6,
                        109, -13, -8, -45,
                        75, -69, -12, -56,
                        35, -116, -16, 46,
                        72, -90, 103, 10,
                        49, -121, 38, -97,
                        75, -19, -108, 16,
                        80, -20, 46, -27,
                        -66, -63, -95, -3,
                        26, -59, 71
                    )
                ),
                "enableScreenshotBlock failed: ${e.message}",
                e
            )
        }
    }

    /**
     * Unlike enableScreenshotBlock, this sets FLAG_SECURE without touching
     * screenshotBlockDisabled.
     */
    fun enableScreenshotBlock1(activity: Activity) {
        try {
            activity.runOnUiThread {
                enableSecureFlag(activity)
            }
        } catch (e: Exception) {
            Log.e(
                decryptString(
                    byteArrayOf(
                        -49, -86, -63, 6,
                        109, -13, -8, -45,
                        75, -69, -12, -56,
                        35, -116, -16, 46,
                        72, -90, 103, 10,
                        49, -121, 38, -97,
                        75, -19, -108, 16,
                        80, -20, 46, -27,
                        -66, -63, -95, -3,
                        26, -59, 71
                    )
                ),
                "enableScreenshotBlock failed: ${e.message}",
                e
            )
        }
    }

    /**
     * Clears FLAG_SECURE and the tracked id, but leaves screenshotBlockDisabled unchanged.
     */
    fun disableScreenshotBlock1(activity: Activity) {
        try {
            activity.runOnUiThread {
                disableSecureFlag(activity)
            }
        } catch (e: Exception) {
            Log.e(
                decryptString(
                    byteArrayOf(
                        -49, -86, -63, 6,
                        109, -13, -8, -45,
                        75, -69, -12, -56,
                        35, -116, -16, 46,
                        72, -90, 103, 10,
                        49, -121, 38, -97,
                        75, -19, -108, 16,
                        80, -20, 46, -27,
                        -66, -63, -95, -3,
                        26, -59, 71
                    )
                ),
                "disableScreenshotBlock failed: ${e.message}",
                e
            )
        }
    }

    /**
     * The body schedules applySecureFlag for the activity and logs any exception raised while that
     * happens.
     */
    fun addOverlay(
        activity: Activity,
        config: SenseScreenOverlayConfig = defaultConfig
    ) {
        try {
            activity.runOnUiThread {
                applySecureFlag(activity)
            }
        } catch (e: Exception) {
            Log.e(
                decryptString(
                    byteArrayOf(
                        -49, -86, -63, 6,
                        109, -13, -8, -45,
                        75, -69, -12, -56,
                        35, -116, -16, 46,
                        72, -90, 103, 10,
                        49, -121, 38, -97,
                        75, -19, -108, 16,
                        80, -20, 46, -27,
                        -66, -63, -95, -3,
                        26, -59, 71
                    )
                ),
                "enableScreenshotBlock failed: ${e.message}",
                e
            )
        }
    }

    /**
     * There is no try here; detachOverlay catches and logs its own failures.
     */
    fun removeOverlay(activity: Activity) {
        activity.runOnUiThread {
            detachOverlay(activity)
        }
    }
}
