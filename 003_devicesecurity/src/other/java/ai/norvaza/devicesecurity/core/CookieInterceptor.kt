package ai.norvaza.devicesecurity.core

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class CookieInterceptor : CookieJar {
    private val cookieStore: MutableMap<String, List<Cookie>> = mutableMapOf()

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // A response's cookies replace only the host's cookies of the same name, domain and path;
        // the others stay. The map is in memory only and not synchronized.
        cookieStore[url.host] = cookieStore[url.host].orEmpty()
            .filter { old -> cookies.none { it.name == old.name && it.domain == old.domain && it.path == old.path } } + cookies
    }

    /**
     * Lookup is by exact host, so a subdomain does not get its parent's cookies.
     */
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        return cookieStore[url.host] ?: emptyList()
    }
}
