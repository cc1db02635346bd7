package ai.norvaza.devicesecurity.core

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Keeps cookies in memory per host only; they are lost when the process ends.
 */
class CookieInterceptor : CookieJar {
    private val cookieStore = mutableMapOf<String, List<Cookie>>()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Replaces all earlier cookies for the host with this response's list, so a response with
        // no cookies clears them.
        cookieStore[url.host] = cookies
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // Returns an empty list for hosts never seen.
        return cookieStore[url.host] ?: emptyList()
    }
}
