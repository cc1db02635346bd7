/*
 * Watches connectivity and flushes the offline request queue to the given listener whenever a
 * network becomes available. register picks the callback API by SDK level and unregister removes
 * the callback. The registered flag makes repeated calls of either one a no-op.
 */
package ai.norvaza.devicesecurity.core

import ai.norvaza.devicesecurity.Sense
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

class NetworkListener(
    context: Context,
    private val listener: Sense.SenseListener
) {
    /**
     * The application context is kept so the callback doesn't hold an Activity alive while it is
     * registered.
     */
    private val appContext = context.applicationContext
    private val cm = appContext
        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        // Each available network triggers a flush, and with the default callback that means each
        // switch of the default network.
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            // Network just became available - try to flush offline queue
            ApiQueueManager.flushQueue(appContext, listener)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
        }
    }

    fun register() {
        if (registered) return
        registered = true

        // N is where registerDefaultNetworkCallback exists; older devices listen for Wi-Fi or
        // cellular networks with internet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cm.registerDefaultNetworkCallback(callback)
        } else {
            val req = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build()
            cm.registerNetworkCallback(req, callback)
        }
    }

    fun unregister() {
        // The flag is checked first because unregistering a callback that isn't registered throws.
        if (!registered) return
        cm.unregisterNetworkCallback(callback)
        registered = false
    }
}
