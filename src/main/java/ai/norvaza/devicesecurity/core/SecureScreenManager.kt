package ai.norvaza.devicesecurity.core

import ai.norvaza.devicesecurity.utils.ScreenShield
import android.app.Activity
import android.app.Application
import android.content.Context
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.FrameLayout
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * - FLAG_SECURE applied app-wide: every activity gets it automatically.
 * - A black overlay when the window loses focus, removed when it regains it.
 * - A secure presentation on secondary displays when ScreenShield confirms an attack.
 */
object SecureScreenManager {

    private const val OVERLAY_TAG = "sense_screen_mirror_overlay"
    private var overlayRef: WeakReference<View>? = null
    private var application: Application? = null

    private fun registerLifecycleCallbacks(app: Application, context: Context) {

        displayManager = app.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager

        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) {}

            /**
             * Stops monitoring and closes the secondary display when the app goes to the background.
             */
            override fun onStop(owner: LifecycleOwner) {
                // Cancelling on process stop lets the next onActivityResumed start a fresh loop,
                // because the isActive check sees null.
                forensicMonitorJob?.cancel()
                forensicMonitorJob = null

                activeVirtualPresentation?.dismiss()
                activeVirtualPresentation = null
            }
        })

        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                applySecureFlag(activity)
                attachWindowFocusListener(activity)
            }

            override fun onActivityStarted(activity: Activity) {
                applySecureFlag(activity)
            }

            override fun onActivityResumed(activity: Activity) {
                applySecureFlag(activity)
                attachWindowFocusListener(activity)

                // If a monitoring job isn't active, launch the loop.
                if (forensicMonitorJob?.isActive != true) {
                    // The loop only starts when the context passed to install is a LifecycleOwner;
                    // with a plain Application context the safe call yields null and no monitoring
                    // runs.
                    forensicMonitorJob = (context as? LifecycleOwner)?.lifecycleScope?.launch {
                        while (isActive) {
                            // The attack status is read on the IO dispatcher, then the loop
                            // resumes in lifecycleScope to touch displays and the presentation.
                            val isAttackDetected = withContext(Dispatchers.IO) {
                                ScreenShield.getStatus(activity.applicationContext).isConfirmedAttack
                            }

                            val displays = displayManager.displays
                            // Any display other than the default counts as external; only the
                            // first one receives the presentation.
                            val externalDisplays = displays.filter { it.displayId != Display.DEFAULT_DISPLAY }

                            if (isAttackDetected && externalDisplays.isNotEmpty()) {
                                // The presentation is shown once while the attack persists, and is
                                // not recreated every two seconds.
                                if (activeVirtualPresentation == null) {
                                    val presentation = SecurePresentation(
                                        activity,
                                        externalDisplays.first()
                                    )
                                    presentation.show()
                                    activeVirtualPresentation = presentation
                                }
                            } else {
                                // With no confirmed attack or no external display, any shown
                                // presentation is dismissed so it never outlives the condition.
                                activeVirtualPresentation?.dismiss()
                                activeVirtualPresentation = null
                            }
                            
                            // The check repeats every 2000 ms, so a new external display is
                            // covered within about two seconds.
                            delay(2000)
                        }
                    }
                }
            }

            override fun onActivityPaused(activity: Activity) {}

            override fun onActivityStopped(activity: Activity) {}

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

            override fun onActivityDestroyed(activity: Activity) {
                // A destroyed activity's overlay goes with it and overlayRef is dropped, so it
                // does not block the overlay of the activity still in front.
                removeOverlay(activity)
            }
        })
    }

    private fun attachWindowFocusListener(activity: Activity) {
        val originalCallback = activity.window.callback

        activity.window.callback = object : Window.Callback by originalCallback {
            override fun onWindowFocusChanged(hasFocus: Boolean) {
                // The wrapped callback is invoked first so normal focus handling runs before the
                // overlay changes.
                originalCallback.onWindowFocusChanged(hasFocus)

                if (hasFocus) {
                    // Focused: remove secure presentation and overlay
                    activeVirtualPresentation?.dismiss()
                    activeVirtualPresentation = null
                    removeOverlay(activity)
                } else {
                    addOverlay(activity)
                }
            }
        }
    }

    private var activeVirtualPresentation: SecurePresentation? = null
    private var forensicMonitorJob: Job? = null
    private lateinit var displayManager: DisplayManager

    private var overlayViewTag: String = "SecureOverlayView"

    /**
     * Applies FLAG_SECURE and, from API 24, the focus listener.
     */
    private fun applySecureFlag(activity: Activity) {
        try {
            activity.window.setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE
            )
        } catch (e: Exception) { e.printStackTrace() }

        // On API 24 and above the focus listener is also attached on every start and resume,
        // adding another wrapper each time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            attachWindowFocusListener(activity)
        }
    }

    /**
     * Recursively finds ALL overlays with our tag and returns them.
     * There may be more than one overlay.
     */
    private fun findAllOverlaysInHierarchy(root: ViewGroup, result: MutableList<View>) {
        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            if (child.tag == OVERLAY_TAG) {
                if (!result.contains(child)) {
                    result.add(child)
                }
            }
            if (child is ViewGroup) {
                findAllOverlaysInHierarchy(child, result)
            }
        }
    }

    /**
     * The real entry point of the protection.
     */
    fun install(context: Context) {
        try {
            // install runs only once per process; later calls return without registering callbacks
            // again.
            if (application != null) return
            // If the application context is not an Application, nothing is registered and
            // application stays null, so a later call tries again.
            val app = context.applicationContext as? Application
            if (app != null) {
                application = app
                registerLifecycleCallbacks(app, context)
            }
        } catch (e: Exception) { e.printStackTrace() }
    }

    /**
     * Applies an opaque view over the decorView.
     * NON-DESTRUCTIVE: adds the overlay WITHOUT removing the others. Removal
     * happens through removeOverlay() when the window regains focus.
     */
    fun addOverlay(activity: Activity) {
        activity.runOnUiThread {
            try {
                val decor = activity.window.decorView as? ViewGroup ?: return@runOnUiThread
                
                // Checks the known reference
                val known = overlayRef?.get()

                // overlayRef is shared across activities, so a live overlay anywhere blocks adding
                // one here until removeOverlay clears it.
                if (known != null) return@runOnUiThread

                // Searches the hierarchy to avoid duplicates
                val existing = decor.findViewWithTag<View>(OVERLAY_TAG)
                // findViewWithTag also matches the decor itself and its descendants, which keeps a
                // second overlay from being stacked in this window.
                if (existing != null) return@runOnUiThread

                val overlay = View(activity).apply {
                    tag = OVERLAY_TAG
                    setBackgroundColor(Color.BLACK)
                    // Clickable and focusable make the overlay absorb touches instead of passing
                    // them to the content underneath.
                    isClickable = true
                    isFocusable = true
                }
                decor.addView(overlay, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ))
                // The weak reference lets the overlay be collected together with its activity
                // instead of being held by this singleton.
                overlayRef = WeakReference(overlay)
            } catch (e: Exception) { /* ignorat */ }
        }
    }

    /**
     * Removes ALL the overlays we added.
     * Called when the window regains focus.
     */
    fun removeOverlay(activity: Activity) {
        activity.runOnUiThread {
            try {
                val decor = activity.window.decorView as? ViewGroup ?: return@runOnUiThread
                
                // 1. Collect all known references and those in the hierarchy
                val targets = mutableListOf<View>()
                overlayRef?.get()?.let { targets.add(it) }
                
                // The hierarchy search also finds overlays whose weak reference was lost or
                // replaced; the contains check stops the known view from being counted twice.
                findAllOverlaysInHierarchy(decor, targets)
                
                // 2. Remove ONLY if something concrete was found
                if (targets.isEmpty()) {
                    // Nothing was found, so a reference to a view outside this window is dropped
                    // as well.
                    overlayRef = null // Curatam referinta invalida
                    return@runOnUiThread
                }

                for (view in targets) {
                    (view.parent as? ViewGroup)?.removeView(view)
                }

                overlayRef = null
            } catch (e: Exception) { /* ignorat */ }
        }
    }

    /**
     * Only clears the reference to the overlay.
     */
    fun clearRef() { overlayRef = null }

    /**
     * setSecure (API 34+) on any View — not just PlayerView.
     */
    fun protectView(view: View?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && view != null) {
            try {
                // setSecure is called through reflection, so the code also builds against SDK
                // levels that lack it; failures are only printed.
                View::class.java.getMethod("setSecure", Boolean::class.javaPrimitiveType)
                    .invoke(view, true)
            } catch (e: Exception) { e.printStackTrace() }
        }
    }
}
