package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.core.SSLPinning
import android.app.Activity
import java.io.File
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.util.Base64
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLHandshakeException
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Certificate pinning against the stand-in backend's certificate, and the crash log. */
@RunWith(RobolectricTestRunner::class)
class PinningTest {
    /** A plain Activity host: the start then sends no report, whose answer would reach SenseLog. */
    class CrashHost : Activity()

    /** Regenerated at every start of the stand-in, so the pins are computed here. */
    private val serverCrt = File("stubs/backend/run/server.crt")
    /**
     * Read when the test class is built, so the certificate file must already exist.
     */
    private val cert = CertificateFactory.getInstance("X.509").generateCertificate(serverCrt.inputStream()) as X509Certificate
    private val url = "https://live.app.example/api/v2/sense/packages-list"

    /**
     * Pins are base64 of a SHA-256 digest: of the DER public key for spki pins, of the whole DER
     * certificate for cert pins.
     */
    private fun sha256(bytes: ByteArray) = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(bytes))

    private fun pinning(vararg pins: Pair<String, String>): Pair<Boolean, String> {
        val config = JSONObject().put("domainUrl", url)
        pins.forEach { (key, pin) -> config.put(key, JSONArray().put(pin)) }
        var result: Pair<Boolean, String>? = null
        // The callback only stores the result, and idleUntil polls until it is set.
        PinningGuard.startPinning(config) { valid, reason -> result = valid to reason }
        idleUntil("the pinning result") { result != null }
        return result!!
    }

    @Test
    fun pinningGuardChecksTheServersLeafAgainstItsPins() {
        assertEquals(true to "success", pinning("spkiPins" to sha256(cert.publicKey.encoded)))
        assertEquals(true to "success", pinning("certPins" to sha256(cert.encoded)))
        // A whole-certificate hash given as an SPKI pin never equals the key's hash, so this must
        // fail.
        assertEquals(false to "spki_mismatch", pinning("spkiPins" to sha256(cert.encoded)))
    }

    @Test
    fun sslPinningLetsTheStandInThroughOnlyWithItsCertificateBundled() {
        // The app's assets, as an asset package holding the stand-in's certificate and another one.
        val cacerts = KeyStore.getInstance(File(System.getProperty("java.home"), "lib/security/cacerts"), "changeit".toCharArray())
        // The first certificate of the JDK trust store is used as one that did not issue the
        // server's certificate.
        val other = cacerts.getCertificate(cacerts.aliases().nextElement())
        val app = RuntimeEnvironment.getApplication()
        val bundle = File(app.cacheDir, "assets.apk")
        ZipOutputStream(bundle.outputStream()).use { zip ->
            mapOf("backend.crt" to serverCrt.readBytes(), "other.crt" to other.encoded).forEach { (name, bytes) ->
                zip.putNextEntry(ZipEntry("assets/$name"))
                zip.write(bytes)
                zip.closeEntry()
            }
        }
        // With the zip added as an asset path, assets/backend.crt and assets/other.crt open
        // through app.assets.
        app.assets.addAssetPath(bundle.path)
        // The process-wide defaults are saved here and restored in the finally, so later tests get
        // the usual TLS setup back.
        val factory = HttpsURLConnection.getDefaultSSLSocketFactory()
        val verifier = HttpsURLConnection.getDefaultHostnameVerifier()
        fun reach(): Result<Unit> = runCatching { (URL(url).openConnection() as HttpsURLConnection).apply { connectTimeout = 8000; connect() }.disconnect() }
        try {
            SSLPinning.blockIfUntrusted("backend.crt", app)
            val bundled = reach()
            assertTrue(bundled.exceptionOrNull().toString(), bundled.isSuccess)
            SSLPinning.blockIfUntrusted("other.crt", app)
            assertTrue(reach().exceptionOrNull() is SSLHandshakeException)
            // An asset that is absent makes blockIfUntrusted throw.
            assertTrue(runCatching { SSLPinning.blockIfUntrusted("missing.crt", app) }.isFailure)
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(factory)
            HttpsURLConnection.setDefaultHostnameVerifier(verifier)
        }
    }

    @Test
    fun anUncaughtExceptionAfterTheStartIsLoggedAndHandedOn() {
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        val handedOn = mutableListOf<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn += e }
        try {
            val activity = Robolectric.buildActivity(CrashHost::class.java).setup().get()
            Sense.start(activity, SenseConfig(apiKey = "sense-test-key"))
            // Waits until the fetch has either succeeded or failed.
            idleUntil("packages-list") { FetchApiCache.getState() !is FetchState.Loading }
            // A random message, so a match in the log cannot come from an earlier run.
            val crash = IllegalStateException("crash ${UUID.randomUUID()}")
            // join makes the handler chain finish before the assertions.
            Thread { throw crash }.apply { start(); join() }
            assertEquals(listOf(crash), handedOn)
            assertTrue(File(activity.filesDir, "crash_log.xml").readText().contains(crash.message!!))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous)
        }
    }
}
