package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.core.SecurePresentation
import ai.norvaza.devicesecurity.core.SecureScreenManager
import ai.norvaza.devicesecurity.utils.ScreenShield
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Looper
import android.os.SystemClock
import android.view.Display
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.lifecycle.lifecycleScope
import java.lang.reflect.Proxy
import java.time.Duration
import java.util.function.Consumer
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDisplayManager

/** Screenshot block, screen-mirroring watch and input monitor. */
@RunWith(RobolectricTestRunner::class)
class ScreenProtectionTest {
    /** A plain Activity host: the start then sends no report, whose answer would reach SenseLog. */
    class ScreenHost : Activity()

    private val calls = mutableListOf<String>()
    private val listener = Proxy.newProxyInstance(
        SenseRaspListener::class.java.classLoader, arrayOf(SenseRaspListener::class.java)
    ) { _, method, args -> calls += "${method.name}=${args?.firstOrNull()}"; null } as SenseRaspListener

    @Before
    fun reset() {
        // SecureScreenManager installs once per process; each test has a new Application.
        for (name in listOf("application", "forensicMonitorJob", "activeVirtualPresentation", "overlayRef")) {
            // These static fields are cleared so SecureScreenManager installs again against this
            // test's Application.
            SecureScreenManager::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
        Sense.alertConfigs.clear()
        Sense.raspListener = listener
        Sense.isScreenMirrored = false
        Sense.lastScreenMirrored = null
        UiQueueManager.resetForNewSession()
    }

    /** Runs the main looper, its clock 100 ms further each time, until [condition] holds. */
    private fun waitFor(what: String, condition: () -> Boolean) =
        idleUntil(what, { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }, condition)

    private fun start(config: SenseConfig): Activity {
        val controller = Robolectric.buildActivity(ScreenHost::class.java).setup()
        Sense.start(controller.get(), config)
        waitFor("packages-list") { FetchApiCache.getState() !is FetchState.Loading }
        assertTrue("fetch: ${FetchApiCache.getState()}", FetchApiCache.getState() is FetchState.Success)
        // A pause and resume after the start, so the SDK's lifecycle callbacks see this activity
        // resume.
        controller.pause().resume()
        return controller.get()
    }

    private fun overlay(activity: Activity): View? =
        activity.window.decorView.findViewWithTag("sense_screen_mirror_overlay")

    @Test
    fun screenshotBlockAskedAtStartSecuresAndCoversTheHost() {
        val activity = start(SenseConfig(apiKey = "sense-test-key", optional = mutableMapOf("screenshot_block" to true)))
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        // Losing focus must add the overlay, and regaining it must remove it.
        activity.window.callback.onWindowFocusChanged(false)
        assertNotNull(overlay(activity))
        activity.window.callback.onWindowFocusChanged(true)
        assertNull(overlay(activity))
    }

    @Test
    fun anExternalDisplayGetsTheSecurePresentationOnlyWhileItIsThere() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        val activity = controller.get()
        SecureScreenManager.install(activity)
        controller.pause().resume()
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        val id = ShadowDisplayManager.addDisplay("w480dp-h320dp")
        waitFor("the presentation") { ShadowDialog.getLatestDialog()?.isShowing == true }
        // The cast fails if any other dialog was shown last.
        val shown = ShadowDialog.getLatestDialog() as SecurePresentation
        assertEquals(id, shown.display.displayId)
        assertTrue(shown.window!!.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)

        ShadowDisplayManager.removeDisplay(id)
        waitFor("the dismissal") { !shown.isShowing }
    }

    @Test
    fun mirroringWatchReportsChangesAndShowsItsAlertOnce() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        Sense.alertConfigs["screen_mirroring"] = RaspAlertConfig(
            "screen_mirroring", JSONArray(), "Mirroring", "#000", "Stop mirroring", "#000",
            "bottom", "#FFF", "0", "0", "0", false, ""
        )
        // The watch runs in the activity's lifecycleScope. The finally cancels it so it cannot run
        // into later tests.
        val job = activity.lifecycleScope.launch { watchScreenMirroring(activity, SenseConfig(apiKey = "sense-test-key")) }
        try {
            waitFor("the first pass") { calls.isNotEmpty() }
            assertEquals(listOf("onScreenMirroringDetected=false"), calls)

            val id = ShadowDisplayManager.addDisplay("w480dp-h320dp")
            waitFor("mirroring") { Sense.isScreenMirrored }
            // One more idle so the posted device details and alert updates have run.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(true, (Sense.deviceDetails!!["device"] as Map<*, *>)["screenBeingMirrored"])
            assertEquals("screen_mirroring", UiQueueManager.currentIntent?.getStringExtra("identifier"))
            // The config is removed once its alert is shown, so the alert appears only once.
            assertFalse(Sense.alertConfigs.containsKey("screen_mirroring"))
            // Dropped from the queue, the alert is not queued again by the next passes.
            UiQueueManager.clear()
            val cleared = SystemClock.uptimeMillis()
            // About 4000 ms of looper time in 100 ms steps, roughly 40 steps, for several passes
            // to run while mirroring lasts.
            waitFor("the next passes") { SystemClock.uptimeMillis() - cleared > 4000 }
            assertNull(UiQueueManager.currentIntent)

            ShadowDisplayManager.removeDisplay(id)
            waitFor("the end of mirroring") { !Sense.isScreenMirrored }
            // Exactly three reports: a pass that finds no change reports nothing.
            assertEquals(listOf("onScreenMirroringDetected=false", "onScreenMirroringDetected=true", "onScreenMirroringDetected=false"), calls)
        } finally {
            job.cancel()
        }
    }

    @Test
    fun inputMonitorFromTheStartReportsAnObscuredTouch() {
        val activity = start(SenseConfig(apiKey = "sense-test-key"))
        // Set again after the start, and the start's own reports are cleared.
        Sense.raspListener = listener
        calls.clear()
        fun touch(flags: Int) {
            val now = SystemClock.uptimeMillis()
            // A single finger going down at (10, 10), with the given flags.
            val event = MotionEvent.obtain(
                now, now, MotionEvent.ACTION_DOWN, 1,
                arrayOf(MotionEvent.PointerProperties().apply { id = 0; toolType = MotionEvent.TOOL_TYPE_FINGER }),
                arrayOf(MotionEvent.PointerCoords().apply { x = 10f; y = 10f }),
                0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, flags
            )
            activity.window.callback.dispatchTouchEvent(event)
        }
        // FLAG_WINDOW_IS_OBSCURED marks a touch that passed through a window covered by another
        // one. The unflagged touch after it must clear the report.
        touch(MotionEvent.FLAG_WINDOW_IS_OBSCURED)
        assertTrue(InputSecurityMonitor.overlay(activity))
        assertTrue("onScreenOverlayDetected=true" in calls)
        touch(0)
        assertEquals("onScreenOverlayDetected=false", calls.last())
    }

    @Test
    fun aRecordingUnderWayWhenProtectionStartsIsReported() {
        // No frames: the protection's frame monitor would otherwise keep the looper busy.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(ScreenHost::class.java).setup().get()
        val platform = Consumer<Int> {}
        // This callback stays registered for the whole test and is removed in the finally.
        activity.windowManager.addScreenRecordingCallback(activity.mainExecutor, platform)
        // The platform's side of the callbacks, told by the system when recording starts or stops.
        val callbacks = Class.forName("android.view.ScreenRecordingCallbacks").getDeclaredMethod("getInstance")
            .apply { isAccessible = true }.invoke(null)
        val notifier = callbacks.javaClass.getDeclaredField("mCallbackNotifier").apply { isAccessible = true }.get(callbacks)
        fun recording(visible: Boolean) {
            notifier.javaClass.getMethod("onScreenRecordingStateChanged", Boolean::class.java).invoke(notifier, visible)
            shadowOf(Looper.getMainLooper()).idle()
        }
        try {
            // Recording is already under way before protection starts, so it has to come from the
            // state present when protection begins.
            recording(true)
            ScreenShield.protectAdvanced(activity)
            assertEquals(ScreenShield.AttackType.SCREEN_RECORDING_OFFICIAL, ScreenShield.getStatus(activity).attackType)
        } finally {
            // Destroyed in the finally, so the protection's callbacks stay out of later tests.
            ScreenShield.destroy(activity)
            activity.windowManager.removeScreenRecordingCallback(platform)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun aSharingAppIsStillFoundWhenProtectionStartsAgainAfterDestroy() {
        val activity = Robolectric.buildActivity(ScreenHost::class.java).setup().get()
        // Protecting, destroying and protecting again checks that detection still works after a
        // restart.
        ScreenShield.protectAdvanced(activity)
        ScreenShield.destroy(activity)
        ScreenShield.protectAdvanced(activity)
        val am = activity.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Set after protection started: getStatus has to read the processes when it is called.
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo().apply { processName = "com.sand.airdroid" }))
        try {
            assertEquals("Screen Sharing App Running: Airdroid", ScreenShield.getStatus(activity).attackDescription)
        } finally {
            ScreenShield.destroy(activity)
        }
    }

    @Test
    fun anInsecurePrivateDisplayOfTheKnownBadGeometryIsReportedAsSuch() {
        val activity = Robolectric.buildActivity(ScreenHost::class.java).setup().get()
        val id = ShadowDisplayManager.addDisplay("w720dp-h480dp-mdpi")
        val display = (activity.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(id)
        // A private display without FLAG_SECURE, of 720 by 480 dp at mdpi.
        shadowOf(display).setFlags(Display.FLAG_PRIVATE)
        assertTrue(ScreenShield.getStatus(activity).attackDescription.startsWith("Insecure Virtual Presentation Display Detected"))
    }

    @Test
    fun anActivityDestroyedBehindTheFrontOneLeavesItsOverlayToIt() {
        val behind = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        SecureScreenManager.install(behind.get())
        behind.pause().resume()
        val front = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The activity behind is destroyed while the front one is shown. The front one's focus
        // loss must still get its own overlay.
        behind.pause().stop().destroy()
        front.window.callback.onWindowFocusChanged(false)
        assertNotNull(overlay(front))
    }
}
