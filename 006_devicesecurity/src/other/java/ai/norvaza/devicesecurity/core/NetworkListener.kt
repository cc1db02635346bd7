package ai.norvaza.devicesecurity.core

import ai.norvaza.devicesecurity.Sense
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest

class NetworkListener(
    context: Context,
    private val listener: Sense.SenseListener
) {
    private val appContext = context.applicationContext
    private val cm =
        appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Volatile private var registered = false
    @Volatile private var lastConnected: Boolean = false

    private val callback = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            checkConnectivity()
        }

        override fun onLost(network: Network) {
            // Resetting here lets the next connectivity check report and flush again.
            lastConnected = false
            listener.onFailure("Network lost")
        }

        override fun onCapabilitiesChanged(
            network: Network,
            caps: NetworkCapabilities
        ) {
            checkConnectivity()
        }
    }

    @Synchronized
    private fun checkConnectivity() {
        // With no active network or no capabilities, the state is left unchanged and nothing is
        // reported.
        val net = cm.activeNetwork ?: return
        val caps = cm.getNetworkCapabilities(net) ?: return

        val connected = caps.hasCapability(
            NetworkCapabilities.NET_CAPABILITY_INTERNET
        )

        // Reports success and flushes the queue only on a false-to-true edge, since onAvailable
        // and repeated onCapabilitiesChanged callbacks would otherwise flush many times for one
        // connection; the lock keeps the callback thread and register's check from both passing.
        if (connected && !lastConnected) {
            lastConnected = true
            listener.onSuccess("Network available")
            ApiQueueManager.flushQueue(appContext, listener)
        }
    }

    fun register() {
        if (registered) return

        // Set before registering so a second register call cannot register the same callback
        // twice.
        registered = true        // Mark registered before registering

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        cm.registerNetworkCallback(request, callback)

        // Covers a network that was already up before registration.
        checkConnectivity()      // initial check
    }


    fun unregister() {
        if (!registered) return
        cm.unregisterNetworkCallback(callback)
        registered = false
    }
}
