/*
 * Inspects the device's certificate stores and makes one client-certificate HTTPS request,
 * returning small result records instead of throwing. The three public methods are independent and
 * can be called in any order: each opens its own key store or TLS context, and only the
 * client-certificate request uses the stored Context. A shared helper turns each X509Certificate
 * into a CertInfo holding a SHA-256 fingerprint, and a second helper flags certificates whose
 * subject or issuer contains an entry from the hint list. Failures are caught inside each method,
 * so callers get partial or negative results rather than exceptions.
 */
package ai.norvaza.devicesecurity.utils

import android.content.Context
import android.security.KeyChain
import java.net.Socket
import java.net.URL
import java.security.KeyStore
import java.security.MessageDigest
import java.security.Principal
import java.security.PrivateKey
import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManager
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509KeyManager
import javax.net.ssl.X509TrustManager

class CertificateSecurityDetector(private val context: Context) {

    companion object {
        private const val TAG = "CertSecDetector"

        /**
         * Each entry is matched as a case-insensitive substring of the full subject or issuer DN
         * string, so a short entry also matches any longer name that contains it.
         */
        private val MDM_ISSUER_HINTS = listOf(
            "MobileIron",
            "Jamf",
            "AirWatch",
            "VMware",
            "Intune",
            "MicrosoftIntune",
            "SCCM",
            "Meraki",
            "BlackBerry",
            "Kandji",
            "Mosyle",
            "Addigy",
            "Cisco",
            "MSFT",
            "EnterpriseEnrollment"
        )

        private const val ANDROID_KEYSTORE = "AndroidKeyStore"
        private const val ANDROID_CA_STORE = "AndroidCAStore"
        private const val KEYCHAIN_ALIAS_MDM = "com.android.credentials.RESET"
    }

    /**
     * serialNumber is uppercase hex with no zero padding, the dates come from Date.toString, and
     * isUserAdded is set by the caller rather than read from the certificate.
     */
    data class CertInfo(
        val subject: String,
        val issuer: String,
        val serialNumber: String,
        val validFrom: String,
        val validTo: String,
        val isUserAdded: Boolean,
        val sha256Fingerprint: String
    )

    data class UserCaResult(
        val detected: Boolean,
        val certificates: List<CertInfo>
    )

    data class ClientAuthResult(
        val success: Boolean,
        val httpStatus: Int?,
        val error: String?
    )

    data class MdmCertResult(
        val detected: Boolean,
        val certificates: List<CertInfo>
    )

    /**
     * Hashes the DER encoding. The 32 digest bytes become 32 two-digit uppercase hex pairs joined
     * by colons, which is 95 characters. Negative bytes format as unsigned values, so a byte of -1
     * prints as "FF".
     */
    private fun sha256Fingerprint(cert: X509Certificate): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(cert.encoded)
        return digest.joinToString(":") { "%02X".format(it) }
    }

    /**
     * The serial number is converted with toString(16), so a serial of 255 becomes "FF" and a
     * serial of 10 becomes "A".
     */
    private fun toCertInfo(cert: X509Certificate, isUserAdded: Boolean): CertInfo {
        return CertInfo(
            subject = cert.subjectX500Principal.name,
            issuer = cert.issuerX500Principal.name,
            serialNumber = cert.serialNumber.toString(16).uppercase(),
            validFrom = cert.notBefore.toString(),
            validTo = cert.notAfter.toString(),
            isUserAdded = isUserAdded,
            sha256Fingerprint = sha256Fingerprint(cert)
        )
    }

    private fun matchesMdmHints(cert: X509Certificate): Boolean {
        val subject = cert.subjectX500Principal.name
        val issuer = cert.issuerX500Principal.name
        return MDM_ISSUER_HINTS.any { hint ->
            subject.contains(hint, ignoreCase = true) ||
                    issuer.contains(hint, ignoreCase = true)
        }
    }

    // ─────────────────────────────────────────────────────────────
    // 1) User-installed Certificate Authorities
    // ─────────────────────────────────────────────────────────────
    fun detectUserInstalledCAs(): UserCaResult {
        val results = mutableListOf<CertInfo>()
        try {
            // Loading AndroidCAStore with a null parameter reads the device CA store, whose
            // aliases are prefixed "system:" or "user:".
            val keyStore = KeyStore.getInstance(ANDROID_CA_STORE).apply { load(null) }
            val aliases = keyStore.aliases().asSequence().toList()

            // Collect system cert fingerprints to exclude them
            val systemCertFingerprints = aliases
                .filter { it.startsWith("system:", ignoreCase = true) }
                .mapNotNull { keyStore.getCertificate(it) as? X509Certificate }
                .map { sha256Fingerprint(it) }
                .toSet()

            // Only user-installed certs are those NOT in system store
            aliases
                .filter { it.startsWith("user:", ignoreCase = true) }
                .forEach { alias ->
                    val cert = keyStore.getCertificate(alias) as? X509Certificate ?: return@forEach
                    // A user alias whose fingerprint equals that of a system certificate is
                    // skipped, so a user copy of an existing system root is not reported.
                    val fingerprint = sha256Fingerprint(cert)
                    if (fingerprint !in systemCertFingerprints) {
                        results.add(toCertInfo(cert, isUserAdded = true))
                    }
                }
        } catch (e: Exception) {
            // Best-effort: keep whatever was collected so far
        }

        // If an exception interrupts the loop, detected reflects only the certificates gathered
        // before it.
        return UserCaResult(
            detected = results.isNotEmpty(),
            certificates = results
        )
    }

    // ─────────────────────────────────────────────────────────────
    // 2) Client Certificate Authentication (mTLS)
    // ─────────────────────────────────────────────────────────────
    fun authenticateWithClientCertificate(
        targetUrl: String,
        certAlias: String
    ): ClientAuthResult {
        // Every exception lands in the catch below, including a malformed URL, KeyChain errors and
        // network failures. KeyChain.getPrivateKey blocks and throws when called on the main
        // thread, so this method must run on a background thread.
        return try {
            // Load the client certificate + private key using KeyChain
            val privateKey: PrivateKey = KeyChain.getPrivateKey(context, certAlias)
                ?: return ClientAuthResult(
                    success = false,
                    httpStatus = null,
                    error = "Private key not found for alias: $certAlias"
                )

            val certChain = KeyChain.getCertificateChain(context, certAlias)
                ?: return ClientAuthResult(
                    success = false,
                    httpStatus = null,
                    error = "Certificate chain not found for alias: $certAlias"
                )

            // Build a custom KeyManager with the loaded key + cert chain
            val keyManager = object : X509KeyManager {
                // Ignores keyType and the issuers the server asks for, so the same alias is
                // offered for every request.
                override fun getClientAliases(keyType: String?, issuers: Array<out Principal>?): Array<String> =
                    arrayOf(certAlias)

                override fun chooseClientAlias(
                    keyType: Array<out String>?,
                    issuers: Array<out Principal>?,
                    socket: Socket?
                ): String = certAlias

                // Server-side lookups return null because this manager is used only for the client
                // side of the handshake.
                override fun getServerAliases(keyType: String?, issuers: Array<out Principal>?): Array<String>? = null

                override fun chooseServerAlias(
                    keyType: String?,
                    issuers: Array<out Principal>?,
                    socket: Socket?
                ): String? = null

                // Returns the same chain and key whatever alias is passed in.
                override fun getCertificateChain(alias: String?): Array<X509Certificate> = certChain

                override fun getPrivateKey(alias: String?): PrivateKey = privateKey
            }

            // Build a TrustManager that trusts system defaults
            val trustManagerFactory = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm()
            ).apply { init(null as KeyStore?) }

            // A null SecureRandom makes the context use its default source of randomness.
            val sslContext = SSLContext.getInstance("TLS").apply {
                init(
                    arrayOf<KeyManager>(keyManager),
                    trustManagerFactory.trustManagers,
                    null
                )
            }

            val url = URL(targetUrl)
            // A plain http URL yields a non-HTTPS connection, so this cast throws, and the failure
            // is reported as an error with a null status.
            val connection = (url.openConnection() as HttpsURLConnection).apply {
                sslSocketFactory = sslContext.socketFactory
                requestMethod = "GET"
                connectTimeout = 10_000
                readTimeout = 10_000
            }

            // Reading responseCode performs the TLS handshake and sends the GET, so any
            // certificate failure surfaces here as an exception.
            val status = connection.responseCode
            connection.disconnect()

            // Only 2xx counts as success. A 401 or 403 from the server gives success=false with
            // httpStatus set and error null, which separates a rejected certificate from a
            // connection failure.
            ClientAuthResult(
                success = status in 200..299,
                httpStatus = status,
                error = null
            )
        } catch (e: Exception) {
            // e.message can be null, so error may be null even though success is false.
            ClientAuthResult(
                success = false,
                httpStatus = null,
                error = e.message
            )
        }
    }

    // ─────────────────────────────────────────────────────────────
    // 3) MDM Certificates detection
    // ─────────────────────────────────────────────────────────────
    fun detectMdmCertificates(): MdmCertResult {
        // Both sources append to this list without removing duplicates, so one certificate found
        // in both places appears twice.
        val mdmCerts = mutableListOf<CertInfo>()

        // Check the system trust store's accepted issuers for MDM certificates
        try {
            // Initialising with a null KeyStore loads the platform's default trust anchors.
            val tmf = TrustManagerFactory.getInstance(
                TrustManagerFactory.getDefaultAlgorithm()
            ).apply { init(null as KeyStore?) }

            // Only the first X509TrustManager is checked. If there is none, this source adds
            // nothing.
            tmf.trustManagers
                .filterIsInstance<X509TrustManager>()
                .firstOrNull()
                ?.acceptedIssuers
                ?.forEach { cert ->
                    if (matchesMdmHints(cert)) {
                        mdmCerts.add(toCertInfo(cert, isUserAdded = false))
                    }
                }
        } catch (e: Exception) {
            // Best-effort
        }

        // Also check AndroidKeyStore directly for certificates matching MDM hints
        try {
            // AndroidKeyStore lists only the calling app's own entries. Entries that have no X509
            // certificate are skipped by the safe cast.
            val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
            keyStore.aliases().asSequence().forEach { alias ->
                val cert = keyStore.getCertificate(alias) as? X509Certificate ?: return@forEach
                if (matchesMdmHints(cert)) {
                    mdmCerts.add(toCertInfo(cert, isUserAdded = false))
                }
            }
        } catch (e: Exception) {
            // Best-effort
        }

        // Every entry is marked isUserAdded=false, whichever source it came from.
        return MdmCertResult(
            detected = mdmCerts.isNotEmpty(),
            certificates = mdmCerts
        )
    }
}
