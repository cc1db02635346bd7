/*
 * Declares three Retrofit POST endpoints. Each returns a Call that runs only when the caller
 * executes or enqueues it.
 */
package ai.norvaza.devicesecurity

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.POST

interface ApiService {

    @POST("signals/sdk")
    fun signalAPI(@Body data: requestData): Call<requestData>


    @POST("packages-list")
    fun getPackageData(@Body body: FetchPackageRequest):Call<FetchPackageResponse>


    @POST("signals-alerts-activity")
    fun sendBtnAlertCount(@Body body: AlertActivityRequest): Call<AlertActivityResponse>

}
