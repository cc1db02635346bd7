/*
 * Checks whether an HTTPS server's leaf certificate matches configured pins and reports the
 * outcome. startPinning reads two pin sets and a URL from a JSON config and fails early through
 * updateStatus if they are unusable. Otherwise it starts a worker thread that connects, hashes the
 * leaf's public key and its whole encoding, and compares them with the normalised pins. Every
 * outcome goes through updateStatus, which stores the flag and reason behind lastPinningStatus and
 * lastPinningReason and posts the callback to the main thread. Pins, URL and callback are shared
 * object state, so a later startPinning call replaces what a running check reads.
 */
package ai.norvaza.devicesecurity

import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.net.URL
import java.security.MessageDigest
import java.security.cert.X509Certificate
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import org.json.JSONArray
import org.json.JSONObject
import unnamed.ProcessUtils

object PinningGuard {

    /**
     * Starts as false, so lastPinningStatus reports no pass until a check has verified the server.
     */
    @Volatile
    private var pinningPassed = false
    /**
     * Holds the reason for the latest result. Its initial text comes from decryptString when the
     * object is first initialised, so a decryption failure shows up on first use of PinningGuard.
     */
    @Volatile
    private var pinningReason = decryptString(
        byteArrayOf(
            55, 80, 50, -79, -54, 100, -90, 19, 45, -63, -80, -106, -108, 15, 120, -17,
            -55, -43, 78, 38, -94, -106, -76, -44, 79, 124, -122, -109, 3, 26, -9, -126,
            -5, -80, 67, 10, -68, 72, 85
        )
    )

    /**
     * Compared against the digest of the leaf certificate's public key.
     */
    private var pinHashes = setOf<String>()
    /**
     * Compared against the digest of the whole encoded leaf certificate, not its public key.
     */
    private var backupPinHashes = setOf<String>()
    private var pinningUrl: String? = null
    /**
     * Read only when the posted callback runs, so a callback installed by a later startPinning
     * receives any result still pending.
     */
    private var completionCallback: ((Boolean, String) -> Unit)? = null
    /**
     * Tied to the main looper, so the callback always runs on the main thread, whichever thread
     * calls updateStatus.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    val lastPinningStatus: Boolean
        get() = pinningPassed

    val lastPinningReason: String
        get() = pinningReason

    /**
     * Stores the callback first so that even the early config failures below reach it through
     * updateStatus.
     */
    fun startPinning(config: JSONObject, completion: (Boolean, String) -> Unit) {
        completionCallback = completion
        pinHashes = parseStringSet(config.optJSONArray(decryptString(byteArrayOf(
            -79, 39, -111, 56, 98, 93, -26, 106, 44, -1, 102, 19, 4, -48, 83, -63,
            -81, -53, -8, 45, -55, 16, -119, -37, 17, 89, 62, 55, -96, 76, -48, 40,
            -48, -60, 66, 0
        ))))
        backupPinHashes = parseStringSet(config.optJSONArray(decryptString(byteArrayOf(
            -114, 73, -67, -2, -60, 70, -111, -50, -23, -95, -32, -73, 82, -86, -108, -72,
            13, -125, -13, -17, 114, 115, -64, 102, 118, -82, 75, 71, -113, 11, -114, -27,
            -47, -103, 114, 96
        ))))
        // Fails without any network work only when both sets are empty; entries in either set are
        // enough to continue.
        val isEmpty = pinHashes.isEmpty() && backupPinHashes.isEmpty()
        if (isEmpty) {
            updateStatus(false, decryptString(byteArrayOf(
                47, -5, -127, -18, 105, 12, -74, 53, 100, -107, -11, 63, 34, 116, -88, 126,
                -115, 29, 3, 68, -11, -73, 46, 60, 125, -93, -80, -60, -85, 104, -80, 58,
                -35, -40, -115, 102, -60, 34, 123, 23, -13, -31, -5, -40, -78
            )))
            return
        }
        // The null fallback makes a missing key yield null, and isNullOrEmpty then rejects both a
        // missing and an empty value.
        val urlValue: String? = config.optString(decryptString(byteArrayOf(
            -33, 80, 46, -126, 67, -8, 22, -21, 9, 92, -120, 32, -7, 112, 48, 93,
            -120, -33, 115, 92, 89, 12, -115, -99, 1, 102, 47, -87, -23, -10, -105, 55,
            -78, -122, 0, 35, 36
        )), null)
        if (urlValue.isNullOrEmpty()) {
            updateStatus(false, decryptString(byteArrayOf(
                -13, 1, 17, 3, -39, -13, 4, 101, 88, -61, -119, 118, -8, -111, -41, -102,
                -72, -119, -96, 125, 37, -117, -50, 87, -13, 64, 79, 3, 107, 19, 97, 92,
                -68, -92, 81, -14, 7, 115, 38, 108, 100, -37, -88, -55, -12, -18
            )))
            return
        }
        try {
            // Keeps the re-serialised URL only if java.net.URL accepts it; a malformed or
            // unknown-protocol string throws and is reported as a failure.
            val normalizedUrl = URL(urlValue).toString()
            pinningUrl = normalizedUrl
        } catch (ex: Exception) {
            updateStatus(false, decryptString(byteArrayOf(
                -13, 1, 17, 3, -39, -13, 4, 101, 88, -61, -119, 118, -8, -111, -41, -102,
                -72, -119, -96, 125, 37, -117, -50, 87, -13, 64, 79, 3, 107, 19, 97, 92,
                -68, -92, 81, -14, 7, 115, 38, 108, 100, -37, -88, -55, -12, -18
            )))
            return
        }
        // Starting the thread after the fields are written makes those writes visible to the
        // worker.
        fetchInBackground()
    }

    /**
     * Trims the value and removes every occurrence of one fixed substring. It is applied to
     * configured pins and computed digests alike, so both sides compare in the same form.
     */
    fun normalizePins(value: String): String {
        return value.trim().replace(decryptString(byteArrayOf(
            -79, 114, -84, 9, -4, -63, 97, -48, -76, 68, 61, -66, -128, 116, -53, 47,
            1, -92, 93, 88, 124, -59, -46, 120, 17, -25, 16, 16, 81
        )), "")
    }

    /**
     * Creates a new thread on each call, so two startPinning calls run two checks at once over the
     * same shared fields.
     */
    private fun fetchInBackground() {
        Thread { runPinningCheck() }.start()
    }

    private fun runPinningCheck() {
        var openConnection: HttpsURLConnection? = null
        try {
            val urlString = pinningUrl
            if (urlString == null) {
                updateStatus(false, decryptString(byteArrayOf(
                    -13, 1, 17, 3, -39, -13, 4, 101, 88, -61, -119, 118, -8, -111, -41, -102,
                    -72, -119, -96, 125, 37, -117, -50, 87, -13, 64, 79, 3, 107, 19, 97, 92,
                    -68, -92, 81, -14, 7, 115, 38, 108, 100, -37, -88, -55, -12, -18
                )))
                return
            }

            val url = URL(urlString)
            // An http URL yields a connection that is not an HttpsURLConnection, so this cast
            // throws and the outer catch reports failure.
            val connection = url.openConnection() as HttpsURLConnection
            openConnection = connection
            connection.apply {
                // Connect and read are each limited to 8000 ms, so a stalled server ends in the
                // outer catch instead of blocking the worker indefinitely.
                connectTimeout = 8000
                readTimeout = 8000
                useCaches = false
            }
            // connect performs the TLS handshake; if the platform rejects the chain, it throws
            // here before any pin is checked.
            connection.connect()

            val certs = mutableListOf<X509Certificate>()
            try {
                // Throws SSLPeerUnverifiedException when the peer's identity was not established,
                // which is reported separately from the generic failure.
                val serverCerts = connection.serverCertificates
                for (cert in serverCerts) {
                    if (cert is X509Certificate) {
                        certs.add(cert)
                    }
                }
            } catch (e: SSLPeerUnverifiedException) {
                updateStatus(false, decryptString(byteArrayOf(
                    -62, -127, 51, -10, -127, 70, -3, -128, 21, 64, -65, -115, 110, 88, -55, -11,
                    -71, 39, 88, -3, -62, 54, 11, 61, -81, 31, 8, -44, 8, -48, 5, 106,
                    -95, -125, -91, -41, -1, 20, 21, -127, -44, -104, 63, -81, 20, -28, -76
                )))
                return
            }

            // Reached when the server presented no X.509 certificates at all.
            if (certs.isEmpty()) {
                updateStatus(false, decryptString(byteArrayOf(
                    -62, -127, 51, -10, -127, 70, -3, -128, 21, 64, -65, -115, 110, 88, -55, -11,
                    -71, 39, 88, -3, -62, 54, 11, 61, -81, 31, 8, -44, 8, -48, 5, 106,
                    -95, -125, -91, -41, -1, 20, 21, -127, -44, -104, 63, -81, 20, -28, -76
                )))
                return
            }

            // The peer's own certificate comes first in serverCertificates, so only the leaf is
            // pinned, never an intermediate or root.
            val leaf = certs.first()
            val publicKeyPin = publicKeyPin(leaf)
            val certificatePin = certificateDigest(leaf)

            val pins = (pinHashes.map { normalizePins(it) })
            val backups = (backupPinHashes.map { normalizePins(it) })

            // A public-key match alone passes, so the check survives certificate reissue with the
            // same key; the full-certificate digest counts only against backupPinHashes.
            val pinMatched = pins.contains(normalizePins(publicKeyPin))
            val backupMatched = backups.contains(normalizePins(certificatePin))
            val passed: Boolean
            // Passes if either comparison matched; otherwise the reason reflects the failure.
            val reason = when {
                pinMatched || backupMatched -> {
                    passed = true
                    decryptString(byteArrayOf(
                        -66, 125, 66, 123, 71, -57, -15, 9, 29, -81, -60, -40, -85, 59, 77, -5,
                        -43, 57, -33, 47, 93, 67, -103, 119, -74, -41, 44, 21, -82, -35, -63, 111,
                        -64, 59, 2
                    ))
                }
                !pinMatched -> {
                    passed = false
                    decryptString(byteArrayOf(
                        -67, 118, 104, -50, 82, -54, 107, -56, 70, 10, 16, 112, 78, -80, 124, 7,
                        88, 11, 105, 31, 0, -87, 41, -2, 9, 43, 36, 37, -117, -118, -107, 53,
                        113, 82, -128, 28, 79, 0, 112, 42, 1
                    ))
                }
                else -> {
                    passed = false
                    decryptString(byteArrayOf(
                        -98, -57, 60, 14, -39, 116, -19, 56, 109, -101, 73, -46, -73, -9, -100, -73,
                        12, -43, -77, -121, -107, -98, 8, 127, -2, 44, -89, 75, 70, -64, -106, 49,
                        104, 96, 126, 83, -8, -33, -1, -8, 7
                    ))
                }
            }

            updateStatus(passed, reason)
        } catch (ex: Exception) {
            updateStatus(false, decryptString(byteArrayOf(
                92, 62, 2, 119, -15, -78, -45, 6, 127, 1, 70, -82, -124, 12, 100, -12,
                78, -93, 41, -122, 118, 85, -48, 40, 13, -56, -97, -52, 56, 106, 81, 107,
                -22, 59, -96, -40, 76, -80, 10, 34, -90
            )))
        } finally {
            // Runs after the early returns above as well, so the connection is released on every
            // path once opened.
            openConnection?.disconnect()
        }
    }

    private fun publicKeyPin(certificate: X509Certificate): String {
        val publicKey = certificate.publicKey.encoded
        return digestBase64(publicKey)
    }

    private fun certificateDigest(certificate: X509Certificate): String {
        return digestBase64(certificate.encoded)
    }

    private fun digestBase64(input: ByteArray): String {
        val digest = MessageDigest.getInstance(decryptString(byteArrayOf(
            85, -66, -93, 94, 59, -97, 16, -119, -32, 69, -17, 42, -118, 37, 97, -35,
            -61, -60, 47, -6, -57, 46, 116, 24, 109, 97, -54, 46, 11, -18, 13, 119,
            78, -37, -48
        ))).digest(input)
        // NO_PADDING drops trailing '=' characters, so a 32-byte digest becomes 43 characters
        // instead of 44; configured pins must match that form after normalisation.
        return Base64.encodeToString(digest, Base64.NO_PADDING or Base64.NO_WRAP)
    }

    /**
     * Skips empty entries, and the set collapses duplicates, so ["a", "", "a"] becomes {"a"}.
     */
    private fun parseStringSet(array: JSONArray?): Set<String> {
        val set = mutableSetOf<String>()
        if (array != null) {
            for (i in 0 until array.length()) {
                val value = array.optString(i, "")
                if (value.isNotEmpty()) {
                    set.add(value)
                }
            }
        }
        return set
    }

    private fun notifyCallback(passed: Boolean, reason: String) {
        completionCallback?.invoke(passed, reason)
    }

    /**
     * The fields are written on the calling thread before the post, so lastPinningStatus can
     * report a result before the callback has run.
     */
    private fun updateStatus(passed: Boolean, reason: String) {
        pinningPassed = passed
        pinningReason = reason
        mainHandler.post { notifyCallback(passed, reason) }
    }

    private fun decryptString(obfuscated: ByteArray): String {
        // The AES key is stored as two halves combined by XOR
        val salt = ByteArray(32)
        val encryptedPayload = ByteArray(32)
        // Combines the two halves byte by byte; with 32-byte halves the key is 256 bits, selecting
        // AES-256.
        val key = ByteArray(salt.size) { i -> (salt[i].toInt() xor encryptedPayload[i].toInt()).toByte() }
        return try {
            // The first 12 bytes are the IV and the rest is ciphertext plus a 16-byte tag; a
            // 40-byte input leaves 12 bytes of UTF-8 text.
            val iv = obfuscated.copyOfRange(0, 12)
            val ciphertext = obfuscated.copyOfRange(12, obfuscated.size)
            val secret = SecretKeySpec(key, "AES")
            // 128 is the tag length in bits; doFinal throws if the tag does not verify, and an
            // input shorter than 12 bytes throws at copyOfRange.
            val spec = GCMParameterSpec(128, iv)
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, secret, spec)
            }
            val plainTextBytes = cipher.doFinal(ciphertext)
            String(plainTextBytes, Charsets.UTF_8)
        } catch (e: Throwable) {
            // Any error, including a failed tag check, goes to ProcessUtils.exitProcess(1); the
            // empty string is what the try expression yields if that call returns.
            ProcessUtils.exitProcess(1)
            ""
        }
    }
}
