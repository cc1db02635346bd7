/*
 * Builds one OkHttp client and two Retrofit instances whose base URLs depend on the API mode. init
 * stores the key, package name and mode. The interceptor adds these as headers on each request.
 * Each lazy Retrofit reads the mode once, on first access, so init should run before either is
 * used.
 */
package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.core.CookieInterceptor
import android.content.Context
import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object SecureNetwork {
    private var apiKey: String? = null
    private var packageName: String? = null

    private var apiMode: String = "live"

    private fun baseUrlV1(): String {
        // Any mode other than local or uat, including an unknown one, selects the live URL.
        return when (apiMode) {
            "local" -> NativeKeys.getApiLocalUrl()
            "uat" -> NativeKeys.getApiUatUrl()
            else -> NativeKeys.getApiLiveUrl()
        }
    }

    private fun baseUrlV2(): String {
        return when (apiMode) {
            "local" -> NativeKeys.getApiLocalUrlV2()
            "uat" -> NativeKeys.getApiUatUrlV2()
            else -> NativeKeys.getApiLiveUrlV2()
        }
    }

    private val headerInterceptor = Interceptor { chain ->
        val request = chain.request().newBuilder()

        // Read on every request, so these headers are left out until init runs, and a later init
        // takes effect at once.
        apiKey?.let { request.addHeader("x-api-key", it) }
        packageName?.let { request.addHeader("x-package-identifier", it) }
        request.addHeader("platform","sdk")
        request.addHeader("type","android")
        chain.proceed(request.build())
    }

    /**
     * Both Retrofit instances share this client, so they share its cookie jar and certificate pin.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(headerInterceptor)
            .cookieJar(CookieInterceptor())
            .certificatePinner(
                CertificatePinner.Builder()
                    .add(NativeKeys.getDomain(), NativeKeys.getSSLPinning())
                    .build()
            )
            .build()
    }

    val retrofitV1: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrlV1())
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }


    val retrofitV2: Retrofit by lazy {
        Retrofit.Builder()
            .baseUrl(baseUrlV2())
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    fun init(context: Context, key: String, apiMode: String = "live") {
        apiKey = key
        packageName = context.packageName
        // Lowercased so that, for example, "UAT" matches the "uat" branch. This does not change a
        // base URL already fixed by a lazy Retrofit.
        this.apiMode = apiMode.lowercase()
    }
}
