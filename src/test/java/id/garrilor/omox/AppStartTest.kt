/*
 * Drives the WebView clients of MapActivity directly. The request interceptor and the URL override
 * decide what the page may load. The geolocation answers of the chrome client depend on both the
 * origin and the app's location permission.
 */
package id.garrilor.omox

import android.Manifest
import android.net.Uri
import android.webkit.GeolocationPermissions
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Job 1: the app opens its page from the app origin and answers the page's geolocation prompt. */
class AppStartTest : AppTest() {
    /**
     * A main-frame, non-redirect request with no headers, so only the URL and the method vary.
     */
    private fun request(url: String, method: String = "GET") = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun servesThePageFromTheAppOriginOnly() {
        open()
        val shadow = shadowOf(web)
        assertEquals("https://appassets.androidplatform.net/index.html", shadow.lastLoadedUrl)
        val client = shadow.webViewClient
        // The page itself is served with status 200 and exactly the bytes of the index.html asset.
        val page = client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/index.html"))!!
        assertEquals(200, page.statusCode)
        assertEquals(app.assets.open("index.html").readBytes().toList(), page.data.readBytes().toList())
        // Another path on the app origin and a POST to the page both get an empty 404 rather than
        // reaching the network.
        for (refused in listOf(request("https://appassets.androidplatform.net/secret.txt"),
                request("https://appassets.androidplatform.net/index.html", "POST"))) {
            val answer = client.shouldInterceptRequest(web, refused)!!
            assertEquals(404, answer.statusCode)
            assertEquals(0, answer.data.readBytes().size)
        }
        // Null leaves other origins to the WebView; the override keeps app-origin navigation
        // inside the WebView and hands other URLs to an activity.
        assertNull(client.shouldInterceptRequest(web, request("https://example.org/index.html")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://appassets.androidplatform.net/index.html")))
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/peta")))
        assertEquals(Uri.parse("https://example.org/peta"), shadowOf(activity).nextStartedActivity.data)
    }

    @Test
    fun grantsGeolocationOnlyToTheAppOriginWithPermission() {
        val answers = mutableListOf<Pair<String?, Boolean>>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers += origin to allow }
        // Coarse permission alone is enough for the app origin, while other origins are refused.
        open(Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(web).webChromeClient.onGeolocationPermissionsShowPrompt("https://appassets.androidplatform.net/", callback)
        shadowOf(web).webChromeClient.onGeolocationPermissionsShowPrompt("https://example.org", callback)
        assertEquals(listOf("https://appassets.androidplatform.net/" to true, "https://example.org" to false), answers)

        answers.clear()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        // Without permission the prompt is held unanswered while the permission is requested with
        // code 26.
        shadowOf(web).webChromeClient.onGeolocationPermissionsShowPrompt("https://appassets.androidplatform.net", callback)
        assertEquals(listOf<Pair<String?, Boolean>>(), answers)
        assertEquals(26, shadowOf(activity).lastRequestedPermission.requestCode)
        // A result of 0 is PERMISSION_GRANTED, so the held prompt is answered with the origin
        // exactly as given, without the trailing slash.
        activity.onRequestPermissionsResult(26, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(0))
        assertEquals(listOf<Pair<String?, Boolean>>("https://appassets.androidplatform.net" to true), answers)
    }
}
