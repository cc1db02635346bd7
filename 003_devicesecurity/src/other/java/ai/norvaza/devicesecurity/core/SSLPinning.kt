package ai.norvaza.devicesecurity.core

import android.content.Context
import java.security.KeyStore
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession
import javax.net.ssl.TrustManagerFactory

object SSLPinning {

    // The certificate file is read from the app's assets
    // ("path to app/src/main/assets/")
    fun loadCertificate(context: Context, certName: String): X509Certificate {
        // The stream is not closed after parsing.
        val inputStream = context.assets.open(certName)
        val certificateFactory = CertificateFactory.getInstance("X.509")
        return certificateFactory.generateCertificate(inputStream) as X509Certificate
    }

    fun createPinnedSSLContext(context: Context, certName: String): SSLContext {
        val trustedCert = loadCertificate(context, certName)

        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // Loading with null creates an empty key store holding only the asset certificate, so only
        // chains that end at it are trusted.
        keyStore.load(null, null)
        keyStore.setCertificateEntry("trustedCert", trustedCert)

        val trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        trustManagerFactory.init(keyStore)

        val sslContext = SSLContext.getInstance("TLS")
        // Null key managers and random source select the provider defaults; no client certificate
        // is sent.
        sslContext.init(null, trustManagerFactory.trustManagers, null)

        return sslContext
    }

    fun blockIfUntrusted(certName: String, context: Context) {
        try {
            val sslContext = createPinnedSSLContext(context, certName)
            // Changes the process-wide default for every HttpsURLConnection created afterwards,
            // not for OkHttp/Retrofit clients.
            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.socketFactory)
            HttpsURLConnection.setDefaultHostnameVerifier(CustomHostnameVerifier())
        } catch (e: Exception) {
            // SSL setup failed (certificate might be missing or invalid): nothing is pinned, so
            // the caller is told instead of going on with the system's trust.
            throw e
        }
    }

    // Hostname verifier used for network requests
    class CustomHostnameVerifier : HostnameVerifier {
        /**
         * Read at construction; since blockIfUntrusted builds this before installing it, it wraps
         * the earlier default.
         */
        private val defaultVerifier: HostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()

        override fun verify(hostname: String?, session: SSLSession?): Boolean {
            // Delegate to the verifier that was the default when this one was created
            return defaultVerifier.verify(hostname, session)
        }
    }
}
