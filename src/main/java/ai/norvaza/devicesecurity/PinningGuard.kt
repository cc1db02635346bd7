/*
 * Checks that an HTTPS server's leaf certificate matches pins supplied in a JSON config.
 * startPinning reads the pins and URL into this singleton's fields, then validatePins connects on
 * a new thread and hashes the leaf's public key and whole certificate with SHA-256. Every outcome
 * goes through finish, which records the status and reason and posts the callback to the main
 * thread. All calls share these fields, so each new start replaces the pins and callback used by
 * any check still running.
 */
package ai.norvaza.devicesecurity

import android.os.Handler
import android.os.Looper
import android.util.Base64
import java.net.URL
import java.security.MessageDigest
import java.security.cert.Certificate
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException
import org.json.JSONArray
import org.json.JSONObject

object PinningGuard {

    /**
     * Starts false with reason "not_checked", so no pass is reported until a check has verified
     * the server.
     */
    @Volatile var lastPinningStatus: Boolean = false
        private set
    /**
     * Holds the reason string from the latest finish call; volatile so any thread reads the newest
     * value.
     */
    @Volatile var lastPinningReason: String = "not_checked"
        private set

    /**
     * Filled from the config on each start; empty when the key is missing or holds only empty
     * strings.
     */
    private var spkiPins: Set<String> = setOf()
    private var certPins: Set<String> = setOf()
    private var domainUrl: String? = null
    private var completion: ((Boolean, String) -> Unit)? = null
    /**
     * Bound to the main looper so the callback runs on the UI thread, whichever thread calls
     * finish.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The config checks below fail fast before any network work, yet still report through finish,
     * so the callback always arrives later on the main thread.
     */
    fun startPinning(config: JSONObject, completion: (Boolean, String) -> Unit) {
        this.completion = completion

        spkiPins = jsonArrayToSet(config.optJSONArray("spkiPins"))
        certPins = jsonArrayToSet(config.optJSONArray("certPins"))

        if (spkiPins.isEmpty() && certPins.isEmpty()) {
            finish(false, "no_pins_available")
            return
        }

        // A missing key yields null, which the next check rejects along with an empty string.
        val urlStr = config.optString("domainUrl", null)
        if (urlStr.isNullOrEmpty()) {
            finish(false, "invalid_domain_url")
            return
        }
        val url = try {
            // The URL constructor throws for malformed input, e.g. "example.com" with no scheme,
            // which ends as invalid_domain_url.
            URL(urlStr).toString()
        } catch (e: Exception) {
            finish(false, "invalid_domain_url")
            return
        }

        domainUrl = url
        validatePins()
    }

    private fun validatePins() {
        Thread {
            val url = domainUrl ?: run {
                finish(false, "invalid_domain_url")
                return@Thread
            }
            var openConnection: HttpsURLConnection? = null
            try {
                val connection = URL(url).openConnection() as HttpsURLConnection
                openConnection = connection
                // Eight-second limits keep the worker thread from waiting forever on a silent
                // server.
                connection.connectTimeout = 8000
                connection.readTimeout = 8000
                connection.useCaches = false
                // The TLS handshake happens here with the platform's trust checks; any exception,
                // a failed handshake included, ends as network_error.
                connection.connect()

                val certs: Array<Certificate>
                try {
                    // Throws SSLPeerUnverifiedException when the peer's identity was not
                    // established.
                    certs = connection.serverCertificates
                } catch (e: SSLPeerUnverifiedException) {
                    finish(false, "server_trust_failed")
                    return@Thread
                }

                val x509Certs = certs.filterIsInstance<X509Certificate>()
                if (x509Certs.isEmpty()) {
                    finish(false, "server_trust_failed")
                    return@Thread
                }
                // The first certificate in the chain is the server's own (leaf) certificate
                val leaf = x509Certs[0]

                val computedSpki = computeSPKI(leaf)
                val computedCert = computeCertPin(leaf)

                // Both sides are normalized, so a config pin ending in "=" still equals the
                // computed hash, which has no padding.
                val normalizedSpkiPins = spkiPins.map { normalizePins(it) }
                val normalizedCertPins = certPins.map { normalizePins(it) }

                val spkiMatch = normalizedSpkiPins.contains(normalizePins(computedSpki))
                val certMatch = normalizedCertPins.contains(normalizePins(computedCert))

                // Either pin type matching is enough
                val isValid = spkiMatch || certMatch
                val reason = when {
                    spkiMatch || certMatch -> "success"
                    !spkiMatch -> "spki_mismatch"
                    else -> "cert_mismatch"
                }

                finish(isValid, reason)
            } catch (e: Exception) {
                finish(false, "network_error")
            } finally {
                // Runs on every path once a connection exists, after the result has already been
                // posted.
                openConnection?.disconnect()
            }
        }.start()
    }

    /**
     * Hashes the DER-encoded public key, so the pin stays the same across renewals that keep the
     * same key.
     */
    private fun computeSPKI(cert: X509Certificate): String {
        val publicKeyBytes = cert.publicKey.encoded
        return sha256Base64(publicKeyBytes)
    }

    /**
     * Hashes the whole DER certificate, so any reissue changes this pin.
     */
    private fun computeCertPin(cert: X509Certificate): String {
        val encoded = cert.encoded
        return sha256Base64(encoded)
    }

    private fun sha256Base64(data: ByteArray): String {
        val sha256 = MessageDigest.getInstance("SHA-256").digest(data)
        // NO_WRAP omits the newline and NO_PADDING drops "=": the 32-byte digest becomes 43
        // characters instead of 44.
        return Base64.encodeToString(sha256, Base64.NO_WRAP or Base64.NO_PADDING)
    }

    // Pins are compared without surrounding whitespace and Base64 padding
    fun normalizePins(value: String): String {
        return value.trim().replace("=", "")
    }

    private fun jsonArrayToSet(arr: JSONArray?): Set<String> {
        if (arr == null) return emptySet()
        val set = mutableSetOf<String>()
        for (i in 0 until arr.length()) {
            val item = arr.optString(i, "")
            // Empty entries are skipped so they can never count as a pin.
            if (item.isNotEmpty()) set.add(item)
        }
        return set
    }

    private fun finish(valid: Boolean, reason: String) {
        // The fields are written at once on the calling thread, so readers may see the new values
        // before the callback runs.
        lastPinningStatus = valid
        lastPinningReason = reason
        mainHandler.post {
            completion?.invoke(valid, reason)
        }
    }
}
