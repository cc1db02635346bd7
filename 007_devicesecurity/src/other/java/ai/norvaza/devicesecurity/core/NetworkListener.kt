/*
 * Flushes the pending API queue through ApiQueueManager each time a network becomes available,
 * passing along the listener given at construction. Losing a network does nothing. register and
 * unregister check the registered flag, so the one callback object is never registered twice or
 * unregistered while absent. The application context is kept so the callback holds no
 * shorter-lived context.
 */
package ai.norvaza.devicesecurity.core

import ai.norvaza.devicesecurity.Sense

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build

class NetworkListener(context: Context, private val listener: Sense.SenseListener) {
    private val appContext = context.applicationContext
    private val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    private var registered = false

    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            ApiQueueManager.flushQueue(appContext, listener)
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            // no-op
        }
    }

    fun register() {
        if (registered) return
        registered = true
        // From N the callback follows the system default network. Earlier releases use a request
        // for internet-capable Wi-Fi or cellular networks, where onAvailable can fire once for
        // each matching network.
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
        if (!registered) return
        // The flag is reset only after the call returns, so if unregistering throws, the flag
        // stays true.
        cm.unregisterNetworkCallback(callback)
        registered = false
    }
}
