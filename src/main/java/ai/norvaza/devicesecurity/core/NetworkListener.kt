/*
 * Turns the system's network callbacks into success and failure reports on a Sense.SenseListener.
 * register() subscribes one callback to networks that offer internet and probes the current state.
 * Available and capability events repeat that probe, which reports success and flushes
 * ApiQueueManager's queue only when the state changes from disconnected to validated internet.
 * Losing any network clears that state and reports failure. The probe runs only on API 23 and up.
 */
package ai.norvaza.devicesecurity.core

import ai.norvaza.devicesecurity.Sense
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.annotation.RequiresApi

class NetworkListener(
    context: Context,
    private val listener: Sense.SenseListener
) {
    private val appContext = context.applicationContext
    private val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    @Volatile
    private var registered = false

    @Volatile
    private var lastConnected = false

    private val callback = object : ConnectivityManager.NetworkCallback() {

        override fun onAvailable(network: Network) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkConnectivity()
            }
        }

        override fun onLost(network: Network) {
            lastConnected = false
            listener.onFailure("Network lost")
        }

        override fun onCapabilitiesChanged(
            network: Network,
            caps: NetworkCapabilities
        ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                checkConnectivity()
            }
        }
    }

    // Synchronized: register() and the system's callback thread both run this check-then-set.
    @Synchronized
    @RequiresApi(Build.VERSION_CODES.M)
    private fun checkConnectivity() {
        val activeNetwork = cm.activeNetwork ?: return
        val caps = cm.getNetworkCapabilities(activeNetwork) ?: return

        val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val isValidated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)

        // For example, if onAvailable and then onCapabilitiesChanged both see a validated network,
        // the first sets the flag and flushes, and the second is skipped.
        if (hasInternet && isValidated && !lastConnected) {
            lastConnected = true
            listener.onSuccess("Network available")
            ApiQueueManager.flushQueue(appContext, listener)
        }
    }

    fun register() {
        if (registered) return
        registered = true

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()

        cm.registerNetworkCallback(request, callback)

        // Check initial state immediately after registration
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkConnectivity()
        }
    }

    fun unregister() {
        if (!registered) return
        cm.unregisterNetworkCallback(callback)
        // lastConnected keeps its value here, so registering again while still connected reports
        // nothing until a network is lost.
        registered = false
    }
}
