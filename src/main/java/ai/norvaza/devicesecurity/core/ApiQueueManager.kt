/*
 * Sends signal data to the API and keeps a SharedPreferences queue of payloads that could not be
 * sent. sendOrQueue checks connectivity, then either posts at once through sendNow or stores the
 * payload and reports "No Network" to the listener. A transport failure in sendNow also stores the
 * payload, so both paths feed the same queue. flushQueue reads the queue, clears it, then passes
 * each entry back through sendOrQueue, so entries that fail again land in a fresh queue.
 */
package ai.norvaza.devicesecurity.core

import ai.norvaza.devicesecurity.ApiService
import ai.norvaza.devicesecurity.SecureNetwork
import ai.norvaza.devicesecurity.Sense
import ai.norvaza.devicesecurity.requestData
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import androidx.annotation.RequiresApi
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object ApiQueueManager{
    private const val  PREFS_NAME="sdk_queue"
    private const val  KEY_QUEUE="queued_requests"

    /**
     * Built on first use, so SecureNetwork.retrofitV2 must be set up before the first send or
     * flush.
     */
    val apiService:ApiService by lazy{
        createApiService()
    }

    /** The service on the V2 base URL, with the API key the start gave [SecureNetwork]. */
    private fun createApiService():ApiService=SecureNetwork.retrofitV2.create(ApiService::class.java)

    /** Save a failed request to persistent queue */
    internal fun saveToQueue(context:Context,data:String){
        val prefs=context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE)
        // The set is copied before adding because the set that SharedPreferences returns must not
        // be modified; being a set, an identical payload queued twice is stored once.
        val queue=prefs.getStringSet(KEY_QUEUE,mutableSetOf())?.toMutableSet()?:mutableSetOf()
        queue.add(data)
        prefs.edit().putStringSet(KEY_QUEUE,queue).apply()
    }

    /** Load pending requests from queue */
    private fun loadQueue(context:Context):MutableList<String>{
        val prefs=context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE)
        // A string set keeps no order, so flushQueue may resend entries in any order.
        return prefs.getStringSet(KEY_QUEUE,emptySet())?.map{it.toString()}?.toMutableList()?: mutableListOf()
    }

    /** Clear queue */
    private fun clearQueue(context:Context){
        context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE).edit().remove(KEY_QUEUE).apply()
    }

    /** Send single request immediately */
    private fun sendNow(context:Context,data:String,listener:Sense.SenseListener){
        // The payload goes out wrapped as {"data": data}.
        val jsonObject=JSONObject().apply{
            put("data",data)
        }

        val body=jsonObject.toString().toRequestBody("application/json".toMediaType())
        val call=apiService.signalAPI(body)

        call.enqueue(object:Callback<ResponseBody>{
            override fun onResponse(call:Call<ResponseBody>,response:Response<ResponseBody>){
                if(response.isSuccessful){
                    // An empty success body becomes "{}" before requestData.fromJson parses it.
                    val responseString=response.body()?.string()?:"{}"
                    listener.onSuccess(requestData.fromJson(responseString).data)
                }else{
                    // The error body is preferred, then the normal body, then a fixed text; HTTP
                    // error responses reach the listener but are not queued.
                    val errorBody=response.errorBody()?.string()?:response.body()?.string()?:"Network Error"
                    listener.onFailure(errorBody)
                }
            }

            override fun onFailure(call:Call<ResponseBody>,t:Throwable){
                // Only transport-level failures such as timeouts or no route are put back in the
                // queue.
                saveToQueue(context,data)
                // When the throwable has no message, the listener gets a fixed text.
                listener.onFailure(t.message?:"Network Error")
            }
        })
    }

    /** Public wrapper - use this instead of saveToQueue/sendNow directly */
    @RequiresApi(Build.VERSION_CODES.M)
    fun sendOrQueue(context:Context,data:String,listener:Sense.SenseListener){
        // Each call gets exactly one listener callback here or later from the network callback.
        if(isNetworkAvailable(context)){
            sendNow(context,data,listener)
        }else{
            saveToQueue(context,data)
            listener.onFailure("No Network")
        }
    }

    fun flushQueue(context:Context,listener: Sense.SenseListener){
        val queued=loadQueue(context)
        if(queued.isEmpty()) return

        // Cleared first so requests re-queued while sending are kept
        clearQueue(context)
        for(data in queued){
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                sendOrQueue(context,data,listener)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.M)
    fun isNetworkAvailable(context:Context):Boolean{
        // The application context is used, so any passed context works.
        val cm=context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            val network=cm.activeNetwork?:return false
            val capabilities=cm.getNetworkCapabilities(network)?:return false
            val isValidated=capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            val isInternet=capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            // The network must be validated, offer internet and use Wi-Fi, cellular or Ethernet;
            // any other transport counts as unavailable.
            val hasTransport=capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
            return isValidated && isInternet && hasTransport
        }else{
            // Below API 23 only the older connected flag is checked.
            val activeNetworkInfo=cm.activeNetworkInfo
            return activeNetworkInfo?.isConnected == true
        }
    }
}
