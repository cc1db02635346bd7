package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.core.CookieInterceptor
import android.content.Context
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap
import okhttp3.Dns
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object SecureNetwork {

  private var apiKey: String? = null
  private var packageName: String? = null
  private var apiMode: String = "live"

  // The base URLs below come from the native library, so it is loaded before any of them is read,
  // whether or not NativeKeys' background load has finished or run at all.
  init {
    NativeKeys.ensureLoaded()
  }

  internal val dnsCache = object : Dns {
    private val cache = ConcurrentHashMap<String, Pair<List<InetAddress>, Long>>()
    private val CACHE_DURATION = 10 * 60 * 1000L // 10 minutes in milliseconds

    override fun lookup(hostname: String): List<InetAddress> {
      val currentTime = System.currentTimeMillis()
      // Entries older than ten minutes are resolved again and overwritten.
      cache[hostname]?.let { (addresses, timestamp) ->
        if (currentTime - timestamp < CACHE_DURATION) {
          return addresses
        }
      }
      
      // A failed lookup throws here, so nothing is cached and the next call retries the system
      // resolver.
      val addresses = Dns.SYSTEM.lookup(hostname)
      cache[hostname] = addresses to currentTime
      return addresses
    }
  }

  /** ensure SDK headers are sent on every request */
  private val headerInterceptor = Interceptor { chain ->
    val request =
      chain
        .request()
        .newBuilder()
        .apply {
          // These are read on every request, so a later init() still changes the headers.
          apiKey?.let { addHeader("x-api-key", it) }
          packageName?.let { addHeader("x-package-identifier", it) }
          addHeader("platform", "sdk")
          addHeader("type", "android")
        }
        .build()
    chain.proceed(request)
  }

  /* ---------- lazily-built clients shared by all calls ---------- */
  val client: OkHttpClient by lazy {
    OkHttpClient.Builder()
      .addInterceptor(headerInterceptor)
      .cookieJar(CookieInterceptor())
      .dns(dnsCache)
      .build()
  }

  /**
   * Same as client but without the cookie jar, so V2 calls carry no stored cookies.
   */
  val clientV2: OkHttpClient by lazy {
    OkHttpClient.Builder()
      .addInterceptor(headerInterceptor)
      .dns(dnsCache)
      .build()
  }

  /**
   * The base URL is fixed on first access, so init() must run before it; a later mode change is
   * ignored. Raw RequestBody/ResponseBody calls bypass the Gson converter, which serves the typed
   * calls such as sendBtnAlertCount.
   */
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
      .client(clientV2)
      .addConverterFactory(GsonConverterFactory.create())
      .build()
  }

  /** Stores the API key, the app's package name and the lower-cased API mode */
  fun init(context: Context, key: String, apiMode: String = "live") {
    apiKey = key
    packageName = context.packageName
    // Lower-cased so "UAT" or "Local" still match below; any other mode falls back to live.
    this.apiMode = apiMode.lowercase()
  }

  fun baseUrlV1(): String = when (apiMode) {
      "local" -> NativeKeys.getApiLocalUrl()
      "uat"   -> NativeKeys.getApiUatUrl()
      else    -> NativeKeys.getApiLiveUrl()
    }

  fun baseUrlV2(): String = when (apiMode) {
      "local" -> NativeKeys.getApiLocalUrlV2()
      "uat"   -> NativeKeys.getApiUatUrlV2()
      else    -> NativeKeys.getApiLiveUrlV2()
    }

  fun baseUrl(): String = when (apiMode) {
      "local" -> NativeKeys.getBaseLocalUrl()
      "uat"   -> NativeKeys.getBaseUatUrl()
      else    -> NativeKeys.getBaseLiveUrl()
    }
}
