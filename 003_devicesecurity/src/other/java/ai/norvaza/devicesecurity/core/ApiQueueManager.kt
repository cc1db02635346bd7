/*
 * Sends request data through the Retrofit client when the device has an internet-capable network,
 * and otherwise keeps it in a private SharedPreferences string set to send later. sendOrQueue is
 * the entry point. sendNow queues a request again only on a transport failure, while HTTP error
 * responses go straight to the listener. flushQueue reads and clears the stored set, then passes
 * each entry back through sendOrQueue, so entries that still can't be sent end up stored again.
 * Every outcome reaches the caller through the SenseListener.
 */
package ai.norvaza.devicesecurity.core

import ai.norvaza.devicesecurity.Sense
import ai.norvaza.devicesecurity.SystemServices
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object ApiQueueManager {
    private const val PREFS_NAME = "sdk_queue"
    private const val KEY_QUEUE = "queued_requests"

    // Save unsent requests
    private fun saveToQueue(context: Context, data: Sense.requestData) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Only the data string is stored, and it goes into a set, so two requests with equal
        // strings become one entry and no order is kept. The returned set is copied before adding
        // because SharedPreferences sets must not be modified in place.
        val existing = prefs.getStringSet(KEY_QUEUE, mutableSetOf())?.toMutableSet() ?: mutableSetOf()
        existing.add(data.data)
        prefs.edit().putStringSet(KEY_QUEUE, existing).apply()
    }

    // Load queued requests
    private fun loadQueue(context: Context): MutableList<Sense.requestData> {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        val set = prefs.getStringSet(KEY_QUEUE, emptySet()) ?: emptySet()
        // Each stored string is wrapped back into a request object, and an empty or missing set
        // yields an empty list.
        return set.map { Sense.requestData(it) }.toMutableList()
    }

    // Clear queue
    private fun clearQueue(context: Context) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit().remove(KEY_QUEUE).apply()
    }

    private fun sendNow(context: Context, data: Sense.requestData, listener: Sense.SenseListener) {
        val call = Sense.RetrofitClient.getInstance().signalAPI(data)
        call.enqueue(object : Callback<Sense.requestData> {
            override fun onResponse(call: Call<Sense.requestData>, response: Response<Sense.requestData>) {
                if (response.isSuccessful) {
                    // A success with no body reaches the listener as the text "null".
                    listener.onSuccess(response.body()?.data.toString())
                } else {
                    listener.onFailure(response.errorBody().toString())
                }
            }

            override fun onFailure(call: Call<Sense.requestData>, t: Throwable) {
                // Save to queue if API call failed
                saveToQueue(context, data)
                // A throwable with a null message gives the listener a fixed text.
                listener.onFailure(t.message ?: "Network Error")
            }
        })
    }

    /**
     * An offline request is saved and is also reported to the listener as a failure.
     */
    fun sendOrQueue(context: Context, data: Sense.requestData, listener: Sense.SenseListener) {
        if (isNetworkAvailable(context)) {
            sendNow(context, data, listener)
        } else {
            saveToQueue(context, data)
            listener.onFailure("No Network \u2192 saved offline")
        }
    }

    // Flush queued requests when online
    fun flushQueue(context: Context, listener: Sense.SenseListener) {
        // The whole queue is read and cleared once before the loop, so anything re-queued by a send
        // during this flush stays queued.
        val queue = loadQueue(context)
        if (queue.isEmpty()) return
        clearQueue(context)

        for (request in queue) {
            // Below M nothing is resent; those requests are queued again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sendOrQueue(context, request,listener) // retry sending
            } else {
                saveToQueue(context, request)
            }
        }
    }

    // Check internet connectivity
    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager =
            SystemServices.getSystemService(context, Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
        // Returns false when there is no active network or its capabilities can't be read.
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

}
