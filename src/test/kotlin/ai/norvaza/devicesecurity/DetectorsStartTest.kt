package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.utils.getMockLocationApps
import android.app.Activity
import android.app.UiModeManager
import android.content.Intent
import android.content.res.Configuration
import android.location.Location
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.location.LocationResult
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowSystemProperties
import org.robolectric.shadows.ShadowWifiInfo

/** A plain Activity host (not a LifecycleOwner, so the start sends no device report). */
class DetectorsHost : Activity()

/** The start filling each detection value of Sense from its detector, and the mock-location check. */
@RunWith(RobolectricTestRunner::class)
class DetectorsStartTest {
    /**
     * Robolectric gives each test a new Application, so this is read on every use.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun clearDetections() {
        Sense.isDeviceRootedCheck = false; Sense.isEmulator = false; Sense.isFridaCheck = false
        Sense.isBootLoaderUnlocked = false; Sense.juiceJackingDetection = "LOW"; Sense.isSystemVpn = false
        Sense.isSystemProxy = false; Sense.splitScreen = false; Sense.privateDns = false; Sense.userCas = false
        Sense.androidAutoDetector = emptyMap(); Sense.wifiStatus = false; Sense.appInfo = emptyList()
        Sense.isSpoofed = false; Sense.previousLocation = null
    }

    /** Starts the SDK on a new host and lets the configuration fetch finish inside this test. */
    private fun start(splitScreen: Boolean = false) {
        // Multi-window mode is set before the start, so the split-screen check sees it.
        val host = Robolectric.buildActivity(DetectorsHost::class.java).setup().get()
        shadowOf(host).setInMultiWindowMode(splitScreen)
        Sense.start(host, SenseConfig(apiKey = "sense-test-key"))
        idleUntil("packages-list") { FetchApiCache.getState() != FetchState.Loading }
    }

    /**
     * Malware and clone results are looked up by the labels installed in startWithEveryInput;
     * juiceJacking counts only at "HIGH".
     */
    private fun detections() = mapOf(
        "root" to Sense.isDeviceRootedCheck, "emulator" to Sense.isEmulator, "frida" to Sense.isFridaCheck,
        "bootloader" to Sense.isBootLoaderUnlocked, "juiceJacking" to (Sense.juiceJackingDetection == "HIGH"),
        "vpn" to Sense.isSystemVpn, "proxy" to Sense.isSystemProxy, "splitScreen" to Sense.splitScreen,
        "privateDns" to Sense.privateDns, "userCas" to Sense.userCas,
        "androidAuto" to (Sense.androidAutoDetector["connected"] == true),
        "malware" to ("Sideloaded" in Sense.maliciousApps.second), "cloned" to ("Chat" in Sense.clonedApps.second),
        "secureWifi" to Sense.wifiStatus, "mockLocationApp" to Sense.appInfo.any { it.packageName == "com.example.fakegps" }
    )

    @Test
    fun startFillsEachDetectionFromItsDetector() {
        // The JVM may start with a proxy from the machine; clearing it lets the first start see
        // none, and the values are restored afterwards.
        val proxy = listOf("http.proxyHost", "http.proxyPort").associateWith { System.getProperty(it) }
        proxy.keys.forEach { System.clearProperty(it) }
        try {
            start()
            // Same keys, all false: the first start finds nothing.
            assertEquals(detections().mapValues { false }, detections())
            startWithEveryInput()
            assertEquals(detections().mapValues { true }, detections())
        } finally {
            proxy.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        }
    }

    /** Gives every detector of the start its positive input (the sandbox check reads the app's own data directory: DetectorsTest), then starts. */
    private fun startWithEveryInput() {
        installApp("com.topjohnwu.magisk")
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys")
        // "0" reads as an unlocked bootloader (DetectorsTest).
        ShadowSystemProperties.override("ro.boot.flash.locked", "0")
        // Sticky, so a receiver registered later still gets the USB-plugged state; together with
        // ADB on, this gives "HIGH".
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB))
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        })
        Settings.Global.putString(app.contentResolver, "private_dns_mode", "hostname")
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR)
        // A debuggable user app counts as malware.
        installApp("com.example.sideloaded", "Sideloaded", debuggable = true)
        installApp("com.example.chat", "Chat")
        // Two apps sharing the label "Chat" count as a clone.
        installApp("com.example.chat.clone", "Chat")
        installApp("com.example.fakegps", permissions = arrayOf("android.permission.ACCESS_MOCK_LOCATION"))
        // The connected BSSID matches a scan result with WPA2, which marks the Wi-Fi as secure.
        val wifi = shadowOf(app.getSystemService(WifiManager::class.java))
        wifi.setConnectionInfo(ShadowWifiInfo.newInstance().also {
            shadowOf(it).setSSID("office"); shadowOf(it).setBSSID("02:00:00:00:00:01")
        })
        wifi.setScanResults(listOf(ScanResult().apply { BSSID = "02:00:00:00:00:01"; capabilities = "[WPA2-PSK-CCMP]" }))
        System.setProperty("http.proxyHost", "10.0.0.8")
        System.setProperty("http.proxyPort", "8080")
        // The CA store and the mapped file exist only inside these blocks, so the start must run
        // within them.
        withCaStore("user:b") { withFridaMapped { start(splitScreen = true) } }
    }

    @Test
    fun carModeBroadcastsReachTheReceiverTheStartRegisters() {
        start()
        val calls = mutableListOf<Boolean>()
        // A dynamic proxy, so only onAndroidAutoConnected needs handling; every other call is
        // ignored.
        Sense.raspListener = java.lang.reflect.Proxy.newProxyInstance(
            SenseRaspListener::class.java.classLoader, arrayOf(SenseRaspListener::class.java)
        ) { _, m, args -> if (m.name == "onAndroidAutoConnected") calls += args[0] as Boolean; null } as SenseRaspListener
        // Starting from false, the listener then sees true, false, true below.
        Sense.lastAndroidAutoCheck = false
        try {
            fun send(action: String): Any? {
                app.sendBroadcast(Intent(action))
                // The broadcast is only delivered once the main looper runs.
                shadowOf(Looper.getMainLooper()).idle()
                return Sense.androidAutoDetector["connected"]
            }
            assertEquals(true, send(UiModeManager.ACTION_ENTER_CAR_MODE))
            assertEquals(false, send(UiModeManager.ACTION_EXIT_CAR_MODE))
            // A configuration change carries no mode: the receiver reads it.
            shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR)
            assertEquals(true, send(Intent.ACTION_CONFIGURATION_CHANGED))
            assertEquals(listOf(true, false, true), calls)
        } finally {
            Sense.raspListener = null
        }
    }

    @Test
    fun spoofLocationCallbackSetsIsSpoofedPerFix() {
        val host = Robolectric.buildActivity(DetectorsHost::class.java).setup().get()
        val callback = SpoofLocationCallback(host)
        fun deliver(latitude: Double, seconds: Long, mock: Boolean = false): Boolean {
            // Location time is in milliseconds, so consecutive calls are one second apart.
            val fix = Location("fused").apply { this.latitude = latitude; time = seconds * 1000; isMock = mock }
            callback.onLocationResult(LocationResult.create(listOf(fix)))
            return Sense.isSpoofed
        }
        // The mock flag on its own marks the location as spoofed.
        assertTrue(deliver(48.0, 1, mock = true))
        // 0.0001° of latitude is about 11 m in one second, so it is not spoofed.
        assertFalse(deliver(48.0001, 2))
        // About 1000 km in a second counts only while a mock location app is installed.
        assertFalse(deliver(57.0, 3))
        installApp("com.example.fakegps", permissions = arrayOf("android.permission.ACCESS_MOCK_LOCATION"))
        // Installing the app does not change the list the callback reads, so it is refreshed here.
        Sense.appInfo = getMockLocationApps(app)
        // A jump of 9° back, about 1000 km in one second, now counts as spoofing.
        assertTrue(deliver(48.0, 4))
    }
}
