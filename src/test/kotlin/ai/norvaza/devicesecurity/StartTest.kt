package ai.norvaza.devicesecurity

import android.app.Activity
import android.os.Build
import android.os.Looper
import java.lang.reflect.Proxy
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Records every listener call as "name=first argument", in call order. The list is shared by all
 * hosts and tests, so reset clears it.
 */
private val heard = mutableListOf<String>()
/**
 * Returns null for every call, so only methods that return nothing behave normally through this
 * proxy.
 */
private val listening = Proxy.newProxyInstance(
    SenseRaspListener::class.java.classLoader, arrayOf(SenseRaspListener::class.java)
) { _, method, args -> heard += "${method.name}=${args?.firstOrNull()}"; null } as SenseRaspListener

/** Plain Activity hosts (no LifecycleOwner, so the start sends no device report). */
class ListeningHost : Activity(), SenseRaspListener by listening
class SilentHost : Activity()

/** The start as a host calls it: live detections reach the host once per change, or fall back. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Captures the real proxy properties before any test changes them, so restore can put them
     * back afterwards.
     */
    private val proxy = listOf("http.proxyHost", "http.proxyPort")
    private val saved = proxy.associateWith { System.getProperty(it) }

    @Before
    fun reset() {
        heard.clear()
        proxy.forEach { System.clearProperty(it) }
        UiQueueManager.resetForNewSession()
        Sense.raspListener = null
        Sense.alertConfigs.clear()
        // Sense reports a detection only when its value changes from the last one kept here. Each
        // must be null, or a start would leave out detections that repeat an earlier value.
        Sense.lastMock = null; Sense.lastBootLoader = null; Sense.lastJuiceJacking = null; Sense.lastVpn = null
        Sense.lastProxy = null; Sense.lastSplitScreen = null; Sense.lastSandbox = null; Sense.lastPrivateDns = null
        Sense.lastRootCheck = null; Sense.lastFridaCheck = null; Sense.lastAndroidAutoCheck = null
        Sense.lastInvalidCertificateCheck = null; Sense.lastEmulatorCheck = null
    }

    @After
    fun restore() = saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }

    private fun start(host: Class<out Activity>) {
        Sense.start(Robolectric.buildActivity(host).setup().get(), SenseConfig(apiKey = "sense-test-key"))
        // The configuration arrives on another thread, so the main looper is run until the fetch
        // has succeeded.
        idleUntil("the configuration") { FetchApiCache.getState() is FetchState.Success }
        // One more pass runs the work that the success posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun turnProxyOn() {
        System.setProperty("http.proxyHost", "10.0.0.8")
        System.setProperty("http.proxyPort", "8080")
    }

    private val detections = listOf(
        "onMockLocationDetected", "onBootLoaderUnlockedDetected", "onJuiceJackingDetected", "onSystemVpnDetected",
        "onSystemProxyDetected", "onSplitScreenDetected", "onSandboxEnvironmentDetected", "onPrivateDnsDetected",
        "onRootDetected", "onFridaDetected", "onAndroidAutoConnected", "onInvalidCertificateDetected",
        "onEmulatorDetected"
    )

    @Test
    fun aListeningHostHearsEachDetectionOncePerChange() {
        start(ListeningHost::class.java)
        // The first start reports each detection once, as false, because no last values were kept.
        assertEquals(detections.map { "$it=false" }, heard.filter { it.substringBefore('=') in detections })
        assertEquals(listOf("onActiveCallDetected=false"), heard.filter { it.startsWith("onActiveCallDetected") })

        heard.clear()
        turnProxyOn()
        // No reset between the starts, so the kept values make the proxy the only detection that
        // changed.
        start(ListeningHost::class.java)
        assertEquals(listOf("onSystemProxyDetected=true"), heard.filter { it.substringBefore('=') in detections })
    }

    @Test
    fun aHostWithoutTheListenerGetsTheFallbackAlertInstead() {
        // Configured here, not by the server, so only the fallback can show it.
        Sense.alertConfigs[Constants.SYSTEM_PROXY_DETECTED] = RaspAlertConfig(
            Constants.SYSTEM_PROXY_DETECTED, JSONArray(), "Proxy", "#B00020", "Traffic goes through a proxy",
            "#333333", "bottom", "#FFFFFF", "12", "16", "12", false, ""
        )
        turnProxyOn()
        start(SilentHost::class.java)
        assertTrue(heard.isEmpty())
        assertEquals(Constants.SYSTEM_PROXY_DETECTED, UiQueueManager.currentIntent?.getStringExtra("identifier"))

        // The proxy goes off. The alert shown before must not be shown or queued again.
        proxy.forEach { System.clearProperty(it) }
        start(SilentHost::class.java)
        val shown = listOfNotNull(UiQueueManager.currentIntent) + UiQueueManager.getQueue()
        assertFalse(shown.any { it.getStringExtra("identifier") == Constants.SYSTEM_PROXY_DETECTED })
    }

    @Test
    fun anIncompatibleDeviceAlertWithADecimalMinimumVersionIsShown() {
        start(SilentHost::class.java)
        // Empties the queue filled by the start, so only this handler call can put the alert
        // there.
        UiQueueManager.resetForNewSession()
        val host = Robolectric.buildActivity(SilentHost::class.java).setup().get()
        UiQueueManager.hostActivity = host
        // One major version above the device, plus a decimal part: for example, RELEASE "13" gives
        // a minimum of "14.1".
        val above = Build.VERSION.RELEASE.substringBefore(".").toInt() + 1
        val data = (FetchApiCache.getState() as FetchState.Success).data
            .copy(customAlerts = JSONArray("""[{"identifier":"incompatible_device","version":"$above.1"}]"""))
        InitSdkCacheHandler(host, SenseRaspMonitor(host), null, false, false, Ref.BooleanRef(), true)(data)
        val shown = listOfNotNull(UiQueueManager.currentIntent) + UiQueueManager.getQueue()
        assertTrue(shown.any { it.getStringExtra("identifier") == "incompatible_device" })
    }
}
