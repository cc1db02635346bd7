/*
 * On each call, initializes SecureNetwork with the activity and config API key, then creates
 * ApiService from retrofitV2.
 */
package ai.norvaza.devicesecurity

import android.app.Activity

internal class ApiServiceFactory(private val activity: Activity, private val initData: SenseConfig) : () -> ApiService {
    override fun invoke(): ApiService =
        SecureNetwork.apply { init(activity, initData.apiKey) }.retrofitV2.create(ApiService::class.java)
}
