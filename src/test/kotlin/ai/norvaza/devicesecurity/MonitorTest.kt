package ai.norvaza.devicesecurity

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import java.lang.reflect.Proxy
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
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.util.ReflectionHelpers

/** Every SenseRaspListener call the host gets, and every monitor listener call, as "method=value". */
private val calls = mutableListOf<String>()
/**
 * One proxy implements all three listener interfaces, so the same recorder serves as the host's
 * listener and as the monitor's event and threat listeners. Every call is logged as name=first
 * argument, and returning null only suits methods that return nothing.
 */
private val recorder = Proxy.newProxyInstance(
    SenseRaspListener::class.java.classLoader,
    arrayOf(SenseRaspListener::class.java, SenseRaspEventListener::class.java, SenseRaspThreatListener::class.java)
) { _, method, args -> calls += "${method.name}=${args?.firstOrNull()}"; null } as SenseRaspListener

/** A plain Activity host (not a LifecycleOwner, so the start sends no device report). */
class MonitorHost : Activity(), SenseRaspListener by recorder

/** The monitor, its event and threat listeners and the call listener, from Sense.start. */
@RunWith(RobolectricTestRunner::class)
class MonitorTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun reset() {
        calls.clear()
        // The SDK keeps this state in singletons that outlive each test's Application, so nothing
        // from an earlier test may carry over.
        UiQueueManager.resetForNewSession()
        Sense.alertConfigs.clear()
        Sense.lastAirplaneDebug = null; Sense.lastDevMode = null; Sense.lastUsbDebug = null
        Sense.lastWifiDebug = null; Sense.lastInSecureWifiDebug = null; Sense.lastisActiveOnCall = null
        Sense.lastSimNotFoundDebug = null; Sense.lastSecondaryProfileDebug = null
    }

    /** Starts the SDK on a new host and waits until the monitor has been started. */
    private fun start() {
        Sense.start(Robolectric.buildActivity(MonitorHost::class.java).setup().get(), SenseConfig(apiKey = "sense-test-key"))
        // Sense.start returns before the configuration fetch ends, and the alert assertions depend
        // on that fetch.
        idleUntil("the configuration") { FetchApiCache.getState() is FetchState.Success }
    }

    /**
     * An alert counts whether it is on screen or still waiting in the queue.
     */
    private fun alerted(id: String) = UiQueueManager.currentIntent?.getStringExtra("identifier") == id ||
        UiQueueManager.getQueue().any { it.getStringExtra("identifier") == id }

    /** Android reads the Secure keys moved to Global from Global; Robolectric keeps them apart. */
    private fun setGlobal(name: String, value: Int) {
        Settings.Global.putInt(app.contentResolver, name, value)
        Settings.Secure.putInt(app.contentResolver, name, value)
        // The observer is notified through the Global URI. The idle runs its callback on the main
        // looper before the assertions.
        app.contentResolver.notifyChange(Settings.Global.getUriFor(name), null)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun settingChangesReachHostAndAlertBothWays() {
        // Set before the start, so the start's first check reports it. The later changes reach the
        // monitor through the settings observer.
        setGlobal(Settings.Global.ADB_ENABLED, 1)
        start()
        assertTrue(calls.toString(), "onUsbDebuggingDetected=true" in calls)
        assertTrue(alerted("usb_debugging_detection"))
        setGlobal(Settings.Global.ADB_ENABLED, 0)
        assertEquals("onUsbDebuggingDetected=false", calls.last { it.startsWith("onUsb") })
        assertFalse(alerted("usb_debugging_detection"))

        setGlobal(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 1)
        assertEquals("onDeveloperModeDetected=true", calls.last { it.startsWith("onDev") })
        assertTrue(alerted("developer_mode_detection"))
        setGlobal(Settings.Global.DEVELOPMENT_SETTINGS_ENABLED, 0)
        assertEquals("onDeveloperModeDetected=false", calls.last { it.startsWith("onDev") })
        assertFalse(alerted("developer_mode_detection"))
    }

    @Test
    fun broadcastsReachHostAndAlertBothWays() {
        start()
        for (on in listOf(true, false)) {
            // The setting and the broadcast are kept in agreement, whichever of them the receiver
            // reads.
            Settings.Global.putInt(app.contentResolver, Settings.Global.AIRPLANE_MODE_ON, if (on) 1 else 0)
            app.sendBroadcast(Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("onAirplaneModeDetected=$on", calls.last { it.startsWith("onAirplane") })
            assertEquals(on, alerted("airplane_mode_detection"))
        }
        // The stand-in configures no Wi-Fi alert; the start found the Wi-Fi unsecured.
        Sense.alertConfigs["unsecure_wifi_detection"] =
            Sense.alertConfigs.getValue("airplane_mode_detection").copy(identifier = "unsecure_wifi_detection")
        for (on in listOf(false, true, false)) {
            val state = if (on) WifiManager.WIFI_STATE_ENABLED else WifiManager.WIFI_STATE_DISABLED
            app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state))
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("onWifiDetected=$on", calls.last { it.startsWith("onWifi") })
            assertEquals(on, alerted("unsecure_wifi_detection"))
        }
    }

    @Test
    fun callStateReachesHostOnlyWithPermission() {
        val telephony = shadowOf(app.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager)
        start()
        // Without READ_PHONE_STATE, the start reports false once and the OFFHOOK change that
        // follows adds no further call.
        assertEquals("onActiveCallDetected=false", calls.single { it.startsWith("onActiveCall") })
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(1, calls.count { it.startsWith("onActiveCall") })

        calls.clear(); Sense.lastisActiveOnCall = null
        // Back to idle before the second start, so the OFFHOOK that follows is a change from what
        // that start sees.
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        start()
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("onActiveCallDetected=true", calls.last { it.startsWith("onActiveCall") })
        assertTrue(Sense.isActiveOnCall)
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("onActiveCallDetected=false", calls.last { it.startsWith("onActiveCall") })
    }

    @Test
    fun absentSimAndSecondaryProfileReachThreatCallbacks() {
        // An Android uid is userId * 100000 + appId. Keeping the app id and using user 10 runs the
        // process as a secondary user, e.g. appId 10001 gives uid 1010001.
        ShadowProcess.setUid(10 * 100_000 + Process.myUid() % 100_000)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        start()
        assertTrue(calls.toString(), "onSimNotFound=true" in calls)
        assertTrue(calls.toString(), "onSecondaryProfileDetected=true" in calls)
    }

    /** A monitor on a new host whose event and threat listeners record into [calls]. */
    private fun monitor(host: Context) = SenseRaspMonitor(host).apply {
        // These casts hold because the recorder's proxy implements both interfaces.
        eventListener = recorder as SenseRaspEventListener; threatListener = recorder as SenseRaspThreatListener
    }

    @Test
    fun stopRemovesWhatStartRegisteredAndNothingStaysOnTheGivenContext() {
        // A separate context, so receivers registered on it can be told apart by identity.
        val host = app.createConfigurationContext(app.resources.configuration)
        val monitor = monitor(host).apply { init(host); start() }
        // Counted while the monitor runs: it must register nothing on the given context. The ADB
        // change after stop must then reach no listener.
        val onHost = shadowOf(app).registeredReceivers.count { it.context === host }
        monitor.stop(); calls.clear()
        setGlobal(Settings.Global.ADB_ENABLED, 1)
        // Both results sit in one string, so a failure shows them together.
        assertEquals("0 []", "$onHost $calls")
    }

    @Test
    fun initReportsSimChangeNoSharingAndNoSecondaryProfileBelowR() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val subs = shadowOf(app.getSystemService(SubscriptionManager::class.java))
        fun sim(iccId: String) = subs.setActiveSubscriptionInfoList(listOf(SubscriptionInfoBuilder.newBuilder().setId(1).setIccId(iccId).buildSubscriptionInfo()))
        // The binding is saved for ICCID "first", then the SIM becomes "second", so init finds a
        // changed SIM.
        sim("first"); SimBindingHelper(app).saveSimBinding(); sim("second")
        monitor(app).init(app)
        // SDK 29 sends init down its below-R path. The finally sets the level back to 35 even if
        // init throws.
        ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 29)
        try { monitor(app).init(app) } finally { ReflectionHelpers.setStaticField(android.os.Build.VERSION::class.java, "SDK_INT", 35) }
        // The first onSimChanged comes from the init at the current level. The last
        // onSecondaryProfile comes from the init at SDK 29.
        assertEquals(listOf("onSimChanged=true", "onScreenSharingAppsDetected=false", "onSecondaryProfileDetected=false"),
            listOf(calls.first { it.startsWith("onSimChanged") }, calls.first { it.startsWith("onScreenSharing") }, calls.last { it.startsWith("onSecondaryProfile") }))
    }
}
