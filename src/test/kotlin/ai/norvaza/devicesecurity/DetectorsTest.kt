package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.utils.AndroidAutoDetector
import ai.norvaza.devicesecurity.utils.AutomatorDetector
import ai.norvaza.devicesecurity.utils.CertificateSecurityDetector
import ai.norvaza.devicesecurity.utils.Confidence
import ai.norvaza.devicesecurity.utils.EmulatorDetector
import ai.norvaza.devicesecurity.utils.FridaDetection
import ai.norvaza.devicesecurity.utils.ProxyDetector
import ai.norvaza.devicesecurity.utils.RootDetection
import ai.norvaza.devicesecurity.utils.RootDetectionSDK
import ai.norvaza.devicesecurity.utils.appContext
import ai.norvaza.devicesecurity.utils.checkCurrentWifiSecurity
import ai.norvaza.devicesecurity.utils.compareDate
import ai.norvaza.devicesecurity.utils.getAdvancedSecurityResult
import ai.norvaza.devicesecurity.utils.getDeviceLocation
import ai.norvaza.devicesecurity.utils.getPrivateDnsResult
import ai.norvaza.devicesecurity.utils.getUsbRisk
import ai.norvaza.devicesecurity.utils.hasObfuscatedPackage
import ai.norvaza.devicesecurity.utils.isCloneAppEnvironment
import ai.norvaza.devicesecurity.utils.isEmulator
import ai.norvaza.devicesecurity.utils.isVpnEnabled
import android.Manifest
import android.app.Activity
import android.app.UiModeManager
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.hardware.Sensor
import android.hardware.SensorManager
import android.hardware.biometrics.BiometricManager
import android.location.Address
import android.location.Geocoder
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Process
import android.provider.Settings
import android.telephony.SubscriptionManager
import android.view.InputDevice
import android.view.MotionEvent
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.Security
import java.security.cert.Certificate
import java.util.Calendar
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.Locale
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder
import org.robolectric.shadows.ShadowSystemProperties

/** Entries of the CA store below: alias ("system:..." or "user:...") to certificate. */
private val caStore = linkedMapOf<String, Certificate>()

/** Android's "AndroidCAStore" keystore, which Robolectric lacks: read-only, holding [caStore]. */
class TestCaStoreSpi : KeyStoreSpi() {
    // Lookups are by alias; the setters below throw, so a detector can only read this store.
    override fun engineGetCertificate(alias: String) = caStore[alias]
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(caStore.keys.toList())
    override fun engineContainsAlias(alias: String) = alias in caStore
    override fun engineSize() = caStore.size
    override fun engineIsCertificateEntry(alias: String) = alias in caStore
    override fun engineIsKeyEntry(alias: String) = false
    // Matching is by equality, so a certificate stored under two aliases resolves to the first of
    // them.
    override fun engineGetCertificateAlias(cert: Certificate) = caStore.entries.firstOrNull { it.value == cert }?.key
    // A no-op, so KeyStore.load(null) succeeds as it does on a device.
    override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    override fun engineGetKey(alias: String, password: CharArray?): Key? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCreationDate(alias: String): Date? = null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
    override fun engineDeleteEntry(alias: String) = throw UnsupportedOperationException()
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
}

/** Runs [block] with an AndroidCAStore holding one CA (taken from the JDK's) under each of [aliases]. */
internal fun <T> withCaStore(vararg aliases: String, block: () -> T): T {
    // The JDK's default cacerts, opened with its well-known default password.
    val jdk = KeyStore.getInstance(File(System.getProperty("java.home"), "lib/security/cacerts"), "changeit".toCharArray())
    aliases.forEach { caStore[it] = jdk.getCertificate(jdk.aliases().nextElement()) }
    // Looked up by type "AndroidCAStore"; removed again in finally, so later tests find no such
    // store.
    Security.addProvider(object : Provider("TestCaStore", "1", "AndroidCAStore for tests") {
        init { put("KeyStore.AndroidCAStore", TestCaStoreSpi::class.java.name) }
    })
    try {
        return block()
    } finally {
        Security.removeProvider("TestCaStore")
        caStore.clear()
    }
}

/** Runs [block] while a file named like Frida's agent is mapped into this process. */
internal fun <T> withFridaMapped(block: () -> T): T {
    // One non-empty 4096-byte page; createTempFile adds digits after the prefix, so the mapped
    // path still contains "frida-agent".
    val file = File.createTempFile("frida-agent", ".so").apply { writeBytes(ByteArray(4096)) }
    // The mapping outlives the closed channel for as long as the buffer is referenced.
    val buffer = FileChannel.open(file.toPath()).use { it.map(FileChannel.MapMode.READ_ONLY, 0, 4096) }
    try {
        return block()
    } finally {
        // Unmaps at once; otherwise the mapping would stay until garbage collection and later
        // checks in the same JVM would still see it.
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe").apply { isAccessible = true }
        (unsafe.get(null) as sun.misc.Unsafe).invokeCleaner(buffer)
        file.delete()
    }
}

/** Installs a user app (debuggable when [debuggable]) asking for [permissions]. */
internal fun installApp(name: String, label: String = name, debuggable: Boolean = false, vararg permissions: String) {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = name
        // Copies the vararg array into requestedPermissions.
        requestedPermissions = arrayOf(*permissions)
        applicationInfo = ApplicationInfo().apply {
            packageName = name
            nonLocalizedLabel = label
            // The flags are replaced, not merged, so FLAG_SYSTEM is never set and the app is
            // always a user app.
            if (debuggable) flags = ApplicationInfo.FLAG_DEBUGGABLE
        }
    })
}

/** Each detector on its own, answering from its input both ways. */
@RunWith(RobolectricTestRunner::class)
class DetectorsTest {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun rootFromSuFilesTestKeysRootAppsAndHiddenMagisk() {
        // The native library must be loaded before any NativeKeys call.
        NativeKeys.ensureLoaded()
        val su = File(kotlin.io.path.createTempDirectory().toFile(), "su").apply { createNewFile() }
        // 1 while any of the listed paths exists, 0 once it is gone.
        assertEquals(1, NativeKeys.checkForRoot(arrayOf(su.path)))
        su.delete()
        assertEquals(0, NativeKeys.checkForRoot(arrayOf(su.path)))

        // RootDetectionSDK reads this global context, so it must be set before the check.
        appContext = app
        val clean = RootDetectionSDK.performComprehensiveCheck()
        assertFalse(clean.isRooted)
        assertEquals(Confidence.NONE, clean.confidence)
        assertFalse(RootDetection(app).detectTestKeys())

        ShadowBuild.setTags("test-keys")
        installApp("com.topjohnwu.magisk")
        assertTrue(RootDetection(app).detectTestKeys())
        val rooted = RootDetectionSDK.performComprehensiveCheck()
        // App checks are listed before build tags.
        assertEquals(listOf("ROOT_APP_Magisk", "BUILD_TAGS"), rooted.detectionMethods)
        // Two detection methods give MEDIUM.
        assertEquals(Confidence.MEDIUM, rooted.confidence)
        assertTrue(RootDetectionSDK.isRooted())

        assertTrue(hasObfuscatedPackage(listOf(mapOf("packageName" to "com.example.chat"), mapOf("packageName" to "xqzt.bvkl"))))
        // An entry without a packageName key is skipped, not counted.
        assertFalse(hasObfuscatedPackage(listOf(mapOf("packageName" to "com.example.chat"), mapOf("appName" to "x"))))
    }

    @Test
    fun emulatorFromBuildFields() {
        val detector = EmulatorDetector(app)
        assertFalse(isEmulator())
        assertFalse(detector.checkBuildProperties().isEmulator)

        // A generic fingerprint and an sdk_gphone model each mark an emulator.
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys")
        ShadowBuild.setModel("sdk_gphone_x86")
        assertTrue(isEmulator())
        assertEquals(Confidence.HIGH, detector.checkBuildProperties().confidence)
        // With telephony that has no device id, two strong checks make the verdict on any host.
        assertTrue(detector.detectEmulator().isEmulator)
    }

    @Test
    fun fridaFromThisProcessMaps() {
        NativeKeys.ensureLoaded()
        assertFalse(FridaDetection.isFrida())
        assertFalse(NativeKeys.DetectFridaInMemory())
        withFridaMapped {
            assertTrue(FridaDetection.isFrida())
            assertTrue(NativeKeys.DetectFridaInMemory())
        }
    }

    @Test
    fun networkAndUsbDetectorsFromTheirSettings() {
        val saved = listOf("http.proxyHost", "http.proxyPort").associateWith { System.getProperty(it) }
        try {
            saved.keys.forEach { System.clearProperty(it) }
            assertFalse(ProxyDetector.isProxyEnabled(app))
            System.setProperty("http.proxyHost", "10.0.0.8")
            System.setProperty("http.proxyPort", "8080")
            assertTrue(ProxyDetector.isProxyEnabled(app))
        } finally {
            saved.forEach { (k, v) -> if (v == null) System.clearProperty(k) else System.setProperty(k, v) }
        }

        Settings.Global.putString(app.contentResolver, "private_dns_mode", "off")
        // Mode "off" means disabled; "hostname" along with a specifier is a custom DNS.
        assertFalse(getPrivateDnsResult(app).isEnabled)
        Settings.Global.putString(app.contentResolver, "private_dns_mode", "hostname")
        Settings.Global.putString(app.contentResolver, "private_dns_specifier", "dns.example")
        val dns = getPrivateDnsResult(app)
        assertTrue(dns.isCustom)
        assertEquals("dns.example", dns.hostname)

        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // The VPN result is a map; "auxiliary" follows the VPN transport of the active network.
        assertEquals(false, isVpnEnabled(app)["auxiliary"])
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        })
        assertEquals(true, isVpnEnabled(app)["auxiliary"])

        // "LOW" with no USB power; USB plugged plus ADB enabled gives "HIGH".
        assertEquals("LOW", getUsbRisk(app).level)
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB))
        Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
        assertEquals("HIGH", getUsbRisk(app).level)

        // A user entry that is also a system CA does not count.
        val certs = CertificateSecurityDetector(app)
        assertFalse(withCaStore("system:a", "user:b") { certs.detectUserInstalledCAs().detected })
        assertTrue(withCaStore("user:b") { certs.detectUserInstalledCAs().detected })
    }

    @Test
    fun bootloaderCloneAndAndroidAuto() {
        // "1" is locked; "0" is unlocked.
        ShadowSystemProperties.override("ro.boot.flash.locked", "1")
        assertFalse(getAdvancedSecurityResult(app).bootloaderUnlocked)
        ShadowSystemProperties.override("ro.boot.flash.locked", "0")
        assertTrue(getAdvancedSecurityResult(app).bootloaderUnlocked)

        assertFalse(isCloneAppEnvironment(app))
        // The clone check reads the files directory; a path under another app's data directory
        // marks a cloned environment.
        val cloned = object : ContextWrapper(app) {
            override fun getFilesDir() = File("/data/user/0/com.lbe.parallel.intl/parallel_intl/0/$packageName/files")
        }
        assertTrue(isCloneAppEnvironment(cloned))

        assertFalse(AndroidAutoDetector(app).isConnectedToAndroidAuto())
        shadowOf(app.getSystemService(UiModeManager::class.java)).setCurrentModeType(Configuration.UI_MODE_TYPE_CAR)
        assertTrue(AndroidAutoDetector(app).isConnectedToAndroidAuto())
    }

    @Test
    fun callerToolsAnswerFromTheirInput() {
        // Robolectric puts InstrumentationRegistry on the class path, which the detector counts.
        val automator = AutomatorDetector(app)
        assertEquals(listOf("InstrumentationRegistry"), automator.reasons)
        // A touch-down at (10, 20) with the given pressure and size 0.2; the source is set
        // afterwards.
        fun tap(source: Int, pressure: Float) = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 20f, pressure, 0.2f, 0, 1f, 1f, 0, 0)
            .apply { setSource(source) }
        // A touchscreen event with real pressure adds no reason.
        automator.onTouchEvent(tap(InputDevice.SOURCE_TOUCHSCREEN, 0.8f))
        assertEquals(1, automator.reasons.size)
        // An unknown source with zero pressure adds two reasons.
        automator.onTouchEvent(tap(InputDevice.SOURCE_UNKNOWN, 0f))
        assertEquals(3, automator.reasons.size)

        // Reading the active subscriptions needs this permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val subscriptions = shadowOf(app.getSystemService(SubscriptionManager::class.java))
        fun sim(iccId: String) = SubscriptionInfoBuilder.newBuilder().setId(1).setIccId(iccId).setSimSlotIndex(0).buildSubscriptionInfo()
        subscriptions.setActiveSubscriptionInfos(sim("8901"))
        val simHelper = SimBindingHelper(app)
        // Saves the current ICCID; a different ICCID later counts as a SIM change.
        simHelper.saveSimBinding()
        assertFalse(simHelper.hasSimChanged())
        subscriptions.setActiveSubscriptionInfos(sim("8902"))
        assertTrue(simHelper.hasSimChanged())

        assertTrue(UserProfileInfo().getProfileData(app).primaryProfile)
        // uid = user × 100000 + app id: user 10 with app id 10123 gives 1010123, which is not the
        // primary profile.
        ShadowProcess.setUid(10 * 100_000 + Process.myUid() % 100_000)
        assertFalse(UserProfileInfo().getProfileData(app).primaryProfile)

        // Robolectric's biometric manager reports that it can authenticate until told otherwise.
        assertTrue(FingerprintStatus(app).isFingerprintAvailable())
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        assertFalse(FingerprintStatus(app).isFingerprintAvailable())
    }

    @Test
    fun sensorHelpersRecordOnlyWhenTheirSensorExists() {
        val sensors = shadowOf(app.getSystemService(SensorManager::class.java))
        fun helpers(context: Context) = Triple(TiltSensorHelper(context), GyroscopeHelper(context), ProximitySensorHelper(context))
        helpers(app).run { first.startListening(); second.startListening(); third.startListening() }
        // With no sensor of its type, a helper registers no listener.
        assertTrue(sensors.listeners.isEmpty())

        val added = listOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_PROXIMITY)
            .map { ShadowSensor.newInstance(it).also(sensors::addSensor) }
        // New helpers are built once the sensors exist.
        val (tilt, gyro, proximity) = helpers(app)
        tilt.startListening(); gyro.startListening(); proximity.startListening()
        // Robolectric sends this event to every registered listener, so the gyroscope records the
        // same values.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(added[0], floatArrayOf(1f, 2f, 3f)).build())
        assertEquals(listOf(mapOf("x" to 1f, "y" to 2f, "z" to 3f)), tilt.tiltTimeline)
        assertEquals(tilt.tiltTimeline, gyro.gyroTimeline)
        // Proximity records only the first value of the event.
        assertEquals(listOf(1f), proximity.getProximityTimeline())
    }

    @Test
    fun utilsDatesAcrossYearsAndWifiPermissionRequest() {
        // Three days apart, across the end of a year.
        val day = Calendar.getInstance()
        day.set(2024, Calendar.DECEMBER, 30)
        val lateDecember = day.timeInMillis
        day.set(2025, Calendar.JANUARY, 2)
        assertTrue(compareDate(lateDecember, day.timeInMillis))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Without location permission, the SSID reads "Permission Denied" and fine location is
        // requested.
        assertEquals("Permission Denied", checkCurrentWifiSecurity(activity)["SSID"])
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
    }

    /** Answers a name lookup from another thread a moment later, as the platform's geocoder does. */
    @Implements(Geocoder::class)
    class LaterGeocoder {
        @Implementation
        fun getFromLocationName(name: String, max: Int, listener: Geocoder.GeocodeListener) {
            thread {
                Thread.sleep(100)
                listener.onGeocode(mutableListOf(Address(Locale.US).apply { latitude = 1.5; longitude = 2.5; setAddressLine(0, "1 Main St") }))
            }
        }
    }

    @Test
    @Config(shadows = [LaterGeocoder::class])
    fun deviceLocationTakesTheGeocodersLaterAnswer() {
        val location = getDeviceLocation(Robolectric.buildActivity(Activity::class.java).setup().get())
        // All three values come back as strings.
        assertEquals(listOf("1.5", "2.5", "1 Main St"), listOf(location["latitude"], location["longitude"], location["address"]))
    }

    @Test
    fun emulatorSystemPropertiesIgnoreTheSerialAppsCannotRead() {
        // SDK 35 gives apps an empty ro.serialno, as on any real device since Android 8.
        assertFalse(EmulatorDetector(app).checkSystemProperties().isEmulator)
    }
}
