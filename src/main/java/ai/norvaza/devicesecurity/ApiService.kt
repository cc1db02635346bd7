/*
 * Declares Retrofit POST endpoints, each returning an unexecuted Call that the caller must execute
 * or enqueue.
 */
package ai.norvaza.devicesecurity

import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ApiService {
    @POST("packages-list")
    fun getPackageData(@Body body: RequestBody): Call<ResponseBody>

    /**
     * This is the only endpoint with typed request and response bodies, so a converter must handle
     * both types.
     */
    @POST("signals-alerts-activity")
    fun sendBtnAlertCount(@Body body: AlertActivityRequest): Call<AlertActivityResponse>

    @POST("signals/sdk")
    fun signalAPI(@Body data: RequestBody): Call<ResponseBody>
}
