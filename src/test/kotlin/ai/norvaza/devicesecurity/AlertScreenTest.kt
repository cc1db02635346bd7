package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.core.ApiQueueManager
import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The alert screen (UiActivity) and the functions that queue its alerts. */
@RunWith(RobolectricTestRunner::class)
class AlertScreenTest {
    /** A plain Activity host: the start then sends no device report (whose answer reaches SenseLog). */
    class Host : Activity()

    /**
     * Robolectric gives each test a new Application, so this is read on every use rather than
     * kept.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        /**
         * These queues and fields live on objects that outlast a test, so an alert or request_id
         * left over from an earlier test would otherwise show up here.
         */
        UiQueueManager.resetForNewSession()
        Sense.alertConfigs.clear()
        Sense.requestIdVal = null
    }

    /**
     * Depth-first, with the root first, so a search sees every view in the window.
     */
    private fun View.all(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all() } } ?: emptyList())

    /**
     * single() fails on none or on two matches, so each lookup also asserts the text appears
     * exactly once.
     */
    private fun Activity.text(s: String) = window.decorView.all().filterIsInstance<TextView>().single { it.text.toString() == s }

    /**
     * Only a GradientDrawable with a solid colour passes; any other background fails the cast or
     * the `!!`.
     */
    private fun TextView.bg() = (background as GradientDrawable).color!!.defaultColor

    /** A request_id the stand-in knows: that of a report sent as the SDK sends one. */
    private fun knownRequestId(): String {
        // Without INTERNET and VALIDATED, sendOrQueue queues the report and fails with "No
        // Network" (BackendTest), so no answer would arrive.
        val cm = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Synchronized because the listener may be called off the test thread while idleUntil
        // polls the list.
        val answers = java.util.Collections.synchronizedList(mutableListOf<String>())
        // An encrypted empty object is enough here: only the answer's request_id is used.
        ApiQueueManager.sendOrQueue(app, Sense.encrypt("{}"), object : Sense.SenseListener {
            override fun onSuccess(msg: String) { answers += msg }
            override fun onFailure(msg: String) { answers += "failure: $msg" }
        })
        idleUntil("the report's answer") { answers.isNotEmpty() }
        // single() fails if a failure was recorded as well, so a refused report stops the test
        // rather than yielding an id.
        return JSONObject(Sense.decrypt(answers.single())).getJSONObject("data").getString("request_id")
    }

    @Test
    fun detectionsOpenTheirAlertsInTurnSkipAndCloseActAndActivityReachesTheServer() {
        // Two detections with alerts in the stand-in's config: a listed remote-access app is
        // installed, and developer options are on.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.anydesk.anydeskandroid"
            applicationInfo = ApplicationInfo().apply { packageName = "com.anydesk.anydeskandroid" }
        })
        val icon = ColorDrawable(Color.RED)
        shadowOf(app.packageManager).setApplicationIcon("com.anydesk.anydeskandroid", icon)
        // Written to both tables under the same key, so the detection fires whichever table the
        // SDK reads.
        Settings.Global.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        Settings.Secure.putInt(app.contentResolver, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        Sense.start(host, SenseConfig(apiKey = "sense-test-key"))
        // The developer-options alert comes second (it follows Skip below), so its presence in the
        // queue means both are queued.
        idleUntil("both alerts") { UiQueueManager.getQueue().any { it.getStringExtra("identifier") == "developer_mode_detection" } }
        val requestId = knownRequestId()
        Sense.requestIdVal = requestId

        // Robolectric only records the launch; the alert screen is built from that recorded
        // intent.
        val launched = shadowOf(host).nextStartedActivity
        assertEquals(UiActivity::class.java.name, launched.component!!.className)
        val ui = Robolectric.buildActivity(UiActivity::class.java, launched).setup().get()
        val heading = ui.text("Remote access apps installed")
        assertEquals(Color.parseColor("#B00020"), heading.currentTextColor)
        assertEquals(Color.parseColor("#333333"), ui.text("These apps can control your screen. Uninstall them if you did not install them yourself.").currentTextColor)
        assertEquals(icon, ((ui.text("AnyDesk").parent as ViewGroup).getChildAt(0) as ImageView).drawable)
        val card = heading.parent as ViewGroup
        assertEquals(Color.WHITE, (card.background as GradientDrawable).color!!.defaultColor)
        // 12 dp in pixels: 12 at density 1, 24 at density 2.
        assertEquals(12 * ui.resources.displayMetrics.density, (card.background as GradientDrawable).cornerRadius)
        val skip = ui.text("Skip")
        assertEquals(Color.parseColor("#E0E0E0"), skip.bg())
        assertEquals(Color.parseColor("#1A1A1A"), skip.currentTextColor)
        assertEquals(Color.parseColor("#B00020"), ui.text("Close App").bg())

        // Skip moves to the next queued alert inside the same activity instead of finishing it.
        skip.performClick()
        ui.text("Developer options are on")
        assertEquals("developer_mode_detection", UiQueueManager.currentIntent!!.getStringExtra("identifier"))
        // Close App finishes the host as well as the alert screen, and leaves no alert showing.
        ui.text("Close App").performClick()
        assertTrue(host.isFinishing)
        assertTrue(ui.isFinishing)
        assertFalse(UiQueueManager.isShowingAlert)

        // One event for each alert shown and one for each button pressed on it.
        val expected = setOf(
            "installed_apps_found_detection/shown", "installed_apps_found_detection/skip",
            "developer_mode_detection/shown", "developer_mode_detection/close"
        )
        // A lambda, so the file is read again on each poll; the relative path resolves against the
        // test's working directory.
        val recorded = {
            File("stubs/backend/run/events.jsonl").readLines().filter { it.isNotBlank() }.map { JSONObject(it) }
                .filter { it.optString("endpoint") == "signals-alerts-activity" && it.optString("request_id") == requestId }
                .map { it.getJSONArray("alerts").getJSONObject(0).let { a -> a.getString("identifier") + "/" + a.getString("action") } }
                .toSet()
        }
        // Alert activity is sent asynchronously; the wait ends only on this exact set, so a
        // missing or extra event keeps it waiting.
        idleUntil("the alert activity at the stand-in") { recorded() == expected }
    }

    @Test
    fun shortColoursOverlayTapAndButtonActionsFollowTheConfiguration() {
        val host = Robolectric.buildActivity(Host::class.java).setup().get()
        // No Sense.start here, so the queue is given a host to launch from and to finish.
        UiQueueManager.hostActivity = host
        // A skip button whose action is "close"; the label colours are the "#fff" the code falls back to.
        val buttons = JSONArray("""[{"type":"skip","text":"Later","action":"close"}]""")
        for (id in listOf("first", "second")) {
            // Each call queues one alert shown with its id as text; only the first starts
            // UiActivity, and the second waits in the queue.
            handleButtonsAndShowUI(host, id, "", buttons, id, "#fff", "", "#fff", "center", "#000000", "0", "0", "0", true)
        }
        val ui = Robolectric.buildActivity(UiActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        assertEquals(Color.WHITE, ui.text("first").currentTextColor)

        // overlaySkip: a tap beside the card moves to the next alert.
        (ui.text("first").parent.parent as View).performClick()
        ui.text("second")
        // The button's type is skip, but its action is close, so the host finishes: the action
        // decides.
        ui.text("Later").performClick()
        assertTrue(host.isFinishing)

        // The suspect list holds entries with the matched packages in them.
        val suspects = """[{"_id":"s","packages":[{"fake_application_name":"Bank","application_type":"banking",
            "package_name":"com.example.fakebank","real_application_name":"Fake Bank"}]}]"""
        // Only package_name, application_type and real_application_name reach SharingApp; _id and
        // fake_application_name are dropped.
        assertEquals(listOf(SharingApp("com.example.fakebank", "banking", "Fake Bank")), parseSuspectedApps(suspects))
    }
}
