/*
 * Installs a trust setup for HttpsURLConnection that accepts only server chains anchored at one
 * X.509 certificate from the app's assets. createPinnedSSLContext loads that certificate into a
 * fresh in-memory KeyStore, builds default trust managers over it and wraps them in a TLS
 * SSLContext. blockIfUntrusted sets that context's socket factory and a CustomHostnameVerifier as
 * the process-wide defaults.
 */
package ai.norvaza.devicesecurity.core

import android.content.Context

import java.io.InputStream
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate

import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManagerFactory

object SSLPinning {

    /**
     * Captured when the object is first initialized, before blockIfUntrusted replaces the default.
     * This way CustomHostnameVerifier delegates to the original platform verifier and not to
     * itself.
     */
    private val platformHostnameVerifier: HostnameVerifier =
        HttpsURLConnection.getDefaultHostnameVerifier()

    fun loadCertificate(context: Context, certName: String): X509Certificate? {
        // A missing asset throws IOException. A file that is not an X.509 certificate fails in
        // generateCertificate or in the cast.
        val certStream: InputStream = context.assets.open(certName)
        val certificateFactory = CertificateFactory.getInstance("X.509")
        return certificateFactory.generateCertificate(certStream) as X509Certificate
    }

    fun createPinnedSSLContext(context: Context, certName: String): SSLContext {
        val cert = loadCertificate(context, certName)
        val keyStoreType = KeyStore.getDefaultType()
        val keyStore = KeyStore.getInstance(keyStoreType)
        // Loading with a null stream yields an empty store, so the pinned certificate becomes the
        // only trust anchor.
        keyStore.load(null, null)
        keyStore.setCertificateEntry("trustedCert", cert)

        val tmfAlgorithm = TrustManagerFactory.getDefaultAlgorithm()
        val trustManagerFactory = TrustManagerFactory.getInstance(tmfAlgorithm)
        trustManagerFactory.init(keyStore)


        val sslContext = SSLContext.getInstance("TLS")
        // Null key managers mean no client certificate is offered. A null random source means the
        // default one is used.
        sslContext.init(null, trustManagerFactory.trustManagers, null)

        return sslContext
    }

    class CustomHostnameVerifier : HostnameVerifier {
        override fun verify(hostname: String?, session: SSLSession?): Boolean {
            // Host name is checked by the platform verifier; the chain by the pinned certificate
            if (hostname == null || session == null) return false
            return platformHostnameVerifier.verify(hostname, session)

        }
    }

    /**
     * Replaces the process-wide defaults for every later HttpsURLConnection. If loading fails, the
     * earlier defaults stay and the exception reaches the caller.
     */
    fun blockIfUntrusted(certName: String, context: Context) {
        try {
            val sslContext = createPinnedSSLContext(context, certName)
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
            HttpsURLConnection.setDefaultHostnameVerifier(CustomHostnameVerifier())
        } catch (e: Exception) {
            throw e
        }
    }
}
