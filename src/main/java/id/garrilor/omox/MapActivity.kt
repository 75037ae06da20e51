/*
 * Hosts one WebView that loads a bundled web app from a fixed https origin. Only a listed set of
 * asset paths is served, each with its MIME type, and any other path on that host gets an empty
 * 404. Several storage, routing, trip and navigation objects are exposed to page script under
 * fixed names. A geolocation prompt is granted at once when coarse location is already held;
 * otherwise its callback is parked in two fields until onRequestPermissionsResult answers it.
 * Lifecycle callbacks forward pause and resume to the WebView and close the routing transport
 * before the WebView is destroyed.
 */
package id.garrilor.omox

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import java.io.ByteArrayInputStream

import org.json.JSONException
import org.json.JSONObject

class MapActivity : Activity() {
    /**
     * Compared against a prompt origin with any trailing slash removed, and used to build the
     * start URL; the request interceptor checks the same host as a separate literal.
     */
    private val origin = "https://appassets.androidplatform.net"
    /**
     * Allowlist keyed by URL path, valued by MIME type; the key minus its leading slash is the
     * asset name, so "/vendor/leaflet.js" opens asset "vendor/leaflet.js".
     */
    private val files = mapOf(
        "/index.html" to "text/html",
        "/app.mjs" to "text/javascript",
        "/calibration.mjs" to "text/javascript",
        "/catalogue.mjs" to "text/javascript",
        "/catalogue-store.mjs" to "text/javascript",
        "/journey.mjs" to "text/javascript",
        "/navigation-ui.mjs" to "text/javascript",
        "/trip-ui.mjs" to "text/javascript",
        "/agenda-ui.mjs" to "text/javascript",
        "/charge-plan.mjs" to "text/javascript",
        "/energy.mjs" to "text/javascript",
        "/journey-client.mjs" to "text/javascript",
        "/routing.mjs" to "text/javascript",
        "/routing-provider.mjs" to "text/javascript",
        "/route-ui.mjs" to "text/javascript",
        "/profile.mjs" to "text/javascript",
        "/style.css" to "text/css",
        "/vendor/leaflet.js" to "text/javascript",
        "/vendor/leaflet.css" to "text/css"
    )
    /**
     * Kept as a field so onDestroy can close the same instance the page uses as OmoxRouting.
     */
    private val routing = RoutingTransport()
    private lateinit var web: WebView
    /**
     * At most one pending geolocation prompt is held; the prompt handler sets both fields and
     * onRequestPermissionsResult clears them.
     */
    private var locationCallback: GeolocationPermissions.Callback? = null
    private var locationOrigin: String? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Remote debugging of page content is on only in debug builds.
        WebView.setWebContentsDebuggingEnabled(BuildConfig.DEBUG)
        web = WebView(this).apply {
            settings.javaScriptEnabled = true
            // With file, content and DOM storage off, the page can keep state only through the
            // injected storage objects.
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            settings.domStorageEnabled = false
            addJavascriptInterface(ProfileStorage(), "OmoxProfile")
            // Each DocumentStorage gets the app files directory and its own file name, one file
            // per script name.
            addJavascriptInterface(DocumentStorage(filesDir, "catalogue.json"), "OmoxCatalogue")
            addJavascriptInterface(DocumentStorage(filesDir, "predictions.json"), "OmoxPredictions")
            addJavascriptInterface(DocumentStorage(filesDir, "plans.json"), "OmoxPlans")
            addJavascriptInterface(CalibrationStorage(this@MapActivity), "OmoxModels")
            addJavascriptInterface(routing, "OmoxRouting")
            addJavascriptInterface(TripBridge(this@MapActivity), "OmoxTrips")
            addJavascriptInterface(NavigationBridge(this@MapActivity), "OmoxNavigation")
            settings.setGeolocationEnabled(true)
            webChromeClient = object : WebChromeClient() {
                override fun onGeolocationPermissionsShowPrompt(
                    requestOrigin: String,
                    callback: GeolocationPermissions.Callback
                ) {
                    // Any other origin is denied without the decision being retained.
                    if (requestOrigin.trimEnd('/') != origin) {
                        callback.invoke(requestOrigin, false, false)
                        return
                    }
                    // Only coarse location is checked here; the final false means the grant is not
                    // remembered by the WebView.
                    val permitted = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED
                    if (permitted) {
                        callback.invoke(requestOrigin, true, false)
                        return
                    }
                    // Deny any prompt still waiting before replacing it with this one
                    locationCallback?.invoke(locationOrigin, false, false)
                    locationOrigin = requestOrigin
                    locationCallback = callback
                    // Asks for both location permissions; 26 is the request code matched in
                    // onRequestPermissionsResult.
                    requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        26
                    )
                }
            }
            // Appends to the platform user agent rather than replacing it.
            settings.userAgentString = "${settings.userAgentString} OMOX/0.2"
            webViewClient = object : WebViewClient() {
                // Serves the bundled assets on the app origin; other paths on that host get a 404
                override fun shouldInterceptRequest(
                    view: WebView,
                    request: WebResourceRequest
                ): WebResourceResponse? {
                    val uri = request.url
                    // Returning null lets the WebView load other hosts itself.
                    if (uri.host != "appassets.androidplatform.net") return null
                    val type = files[uri.path]
                    if (uri.scheme != "https" || request.method != "GET" || type == null) {
                        return WebResourceResponse(
                            "text/plain",
                            "UTF-8",
                            404,
                            "Not Found",
                            emptyMap(),
                            ByteArrayInputStream(ByteArray(0))
                        )
                    }
                    // The non-null type means the path matched a map key, so the path is non-null.
                    return WebResourceResponse(
                        type,
                        "UTF-8",
                        200,
                        "OK",
                        mapOf("X-Content-Type-Options" to "nosniff"),
                        assets.open(uri.path!!.removePrefix("/"))
                    )
                }

                override fun shouldOverrideUrlLoading(
                    view: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    // Only the start page loads inside the WebView; every other navigation is
                    // cancelled by returning true.
                    if (request.url.toString() == "$origin/index.html") return false
                    // Main-frame https links go to an external viewer; with no handler the link is
                    // silently dropped, and other schemes or subframe loads are only blocked.
                    if (request.isForMainFrame && request.url.scheme == "https") {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, request.url))
                        } catch (_: ActivityNotFoundException) {
                        }
                    }
                    return true
                }
            }
            // Pads the WebView by the system window insets so content stays clear of system bars;
            // the insets are returned unconsumed.
            setOnApplyWindowInsetsListener { view, insets ->
                view.setPadding(
                    insets.systemWindowInsetLeft,
                    insets.systemWindowInsetTop,
                    insets.systemWindowInsetRight,
                    insets.systemWindowInsetBottom
                )
                insets
            }
        }
        setContentView(web)
        // Asks for insets now that the view is attached, so the listener runs before the page lays
        // out.
        web.requestApplyInsets()
        web.loadUrl("$origin/index.html")
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results for other codes, such as the ones NavigationBridge requests through this
        // activity, are ignored here.
        if (requestCode != 26) return
        // Grants if either permission was granted, e.g. fine denied and coarse granted gives true.
        locationCallback?.invoke(
            locationOrigin,
            grantResults.any { it == PackageManager.PERMISSION_GRANTED },
            false
        )
        // Cleared so a later result cannot answer the same prompt twice.
        locationCallback = null
        locationOrigin = null
    }

    override fun onPause() {
        web.onPause()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Guarded because onResume may run before onCreate has assigned the WebView.
        if (::web.isInitialized) web.onResume()
    }

    override fun onDestroy() {
        // Routing is closed before the WebView that exposes it is torn down.
        routing.close()
        web.destroy()
        super.onDestroy()
    }

    /**
     * Keeps one JSON object string under the key "profile" in private shared preferences.
     */
    private inner class ProfileStorage {
        private val prefs = getSharedPreferences("omox-profile", MODE_PRIVATE)

        @JavascriptInterface
        fun read(): String? = prefs.getString("profile", null)

        @JavascriptInterface
        fun write(value: String): Boolean {
            // Values over 8192 characters are refused before parsing; JSONObject then rejects
            // anything that is not a JSON object, so "[1]" returns false.
            if (value.length > 8192) return false
            return try {
                JSONObject(value)
                // commit writes synchronously and its result is what the page receives.
                prefs.edit().putString("profile", value).commit()
            } catch (_: JSONException) {
                false
            }
        }

        @JavascriptInterface
        fun clear(): Boolean = prefs.edit().remove("profile").commit()
    }
}
