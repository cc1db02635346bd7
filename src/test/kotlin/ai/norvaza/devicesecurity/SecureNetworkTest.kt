package ai.norvaza.devicesecurity

import ai.norvaza.devicesecurity.core.CookieInterceptor
import android.app.Activity
import okhttp3.Cookie
import okhttp3.HttpUrl.Companion.toHttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureNetworkTest {
    @Test
    fun baseUrlComesFromTheNativeLibraryByMode() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        NativeKeys.ensureLoaded()
        // The message carries the load error, so a missing native library fails with its reason
        // instead of a bare false.
        assertTrue("libnative-keys: ${NativeKeys.getLoadError()}", NativeKeys.isLoaded())
        assertEquals("ai.norvaza.devicesecurity", activity.packageName)
        SecureNetwork.init(activity, "key", "UAT")
        assertEquals("https://uat.app.example/api/v2/sense/", SecureNetwork.baseUrlV2())
        // No mode right after a UAT init: this checks that the mode goes back to live instead of
        // staying UAT.
        SecureNetwork.init(activity, "key")
        assertEquals("https://live.app.example/api/v1/sense/", SecureNetwork.baseUrlV1())
    }

    @Test
    fun cookieJarKeepsTheHostsOtherCookies() {
        val jar = CookieInterceptor()
        val url = "https://live.app.example/".toHttpUrl()
        jar.saveFromResponse(url, listOf(Cookie.parse(url, "session=s1")!!))
        // A second save for the same host must add to the first one. Both cookies come back in the
        // order they were saved.
        jar.saveFromResponse(url, listOf(Cookie.parse(url, "lang=en")!!))
        assertEquals(listOf("session=s1", "lang=en"), jar.loadForRequest(url).map { "${it.name}=${it.value}" })
    }

    /** Shows a missing load only where nothing loaded the library before, e.g. when run first. */
    @Test
    fun baseUrlLoadsTheLibraryItself() {
        assertEquals("https://live.app.example/", SecureNetwork.baseUrl())
    }
}
