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
        // Each cookie of this response replaces the host's earlier one of the same name, domain and
        // path; the host's other cookies are kept.
        cookieStore[url.host] = cookieStore[url.host].orEmpty()
            .filter { old -> cookies.none { it.name == old.name && it.domain == old.domain && it.path == old.path } } + cookies
    }

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // Returns an empty list for hosts never seen.
        return cookieStore[url.host] ?: emptyList()
    }
}
