package ai.norvaza.devicesecurity.utils

import android.content.Context
import android.net.Proxy
import android.os.Build
import android.provider.Settings

/**
 * Proxy configuration detector
 */
object ProxyDetector {

    /**
     * Detects a system-level proxy configuration
     */
    private fun isSystemProxyEnabled(context: Context): Boolean {
        return try {
            val host = System.getProperty("http.proxyHost")
            // A missing or non-numeric port becomes -1, so the check below fails unless both host
            // and port are set.
            val port = System.getProperty("http.proxyPort")?.toIntOrNull() ?: -1

            !host.isNullOrEmpty() && port > 0
        } catch (e: Exception) {
            // Failure to read the properties counts as no proxy rather than aborting detection.
            false
        }
    }

    /**
     * Detects a Wi-Fi proxy configuration
     */
    private fun isWifiProxyEnabled(context: Context): Boolean {
        return try {
            // From API level 23 the host and port are read separately; older releases use the
            // legacy secure setting below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val host = Proxy.getHost(context)
                val port = Proxy.getPort(context)

                !host.isNullOrEmpty() && port > 0
            } else {
                // The legacy setting holds "host:port", so only its presence is checked
                val host = Settings.Secure.getString(context.contentResolver, "http_proxy")

                !host.isNullOrEmpty()
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Detects every type of proxy
     * @return whether any type of proxy is enabled
     */
    fun isProxyEnabled(context: Context): Boolean {
        // Short-circuits, so the Wi-Fi check runs only when no system property proxy is found.
        return isSystemProxyEnabled(context) || isWifiProxyEnabled(context)
    }
}
