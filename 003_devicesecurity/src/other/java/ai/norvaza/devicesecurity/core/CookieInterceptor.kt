package ai.norvaza.devicesecurity.core

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class CookieInterceptor : CookieJar {
    private val cookieStore: MutableMap<String, List<Cookie>> = mutableMapOf()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Each response replaces all cookies for that host; an empty list wipes them. The map is
        // in memory only and not synchronized.
        cookieStore[url.host] = cookies
    }

    /**
     * Lookup is by exact host, so a subdomain does not get its parent's cookies.
     */
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return cookieStore[url.host] ?: emptyList()
    }
}
