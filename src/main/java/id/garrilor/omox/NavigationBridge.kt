/*
 * Lets page script drive navigation through a shared NavigationRuntime. route and status read its
 * session, and status merges runtime fields into the session status JSON. status never throws to
 * the page; it returns an error object instead. command validates its input synchronously, then
 * runs the action on the UI thread. Start and resume need window focus and a location permission;
 * they then store a fresh request token and start NavigationService with it. Any failure is left
 * in runtime().error for the next status call.
 */
package id.garrilor.omox

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.webkit.JavascriptInterface

import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

class NavigationBridge(private val activity: Activity) {
    /**
     * The runtime is looked up on every call rather than cached.
     */
    private fun runtime() = NavigationRuntime.get(activity)
    @JavascriptInterface
    fun route(): String? = runtime().session.route()
    @JavascriptInterface
    @Throws(JSONException::class)
    fun status(): String = try {
        runtime().session.status().apply {
            // While a start request is pending and the session is not yet active, the page sees
            // "starting".
            if (runtime().request != null && optString("state") != "active") put("state", "starting")
            // The stored replan string is parsed into an object, or reported as JSON null.
            put("replan", runtime().replan?.let { JSONObject(it) } ?: JSONObject.NULL)
            put("voice", runtime().voice)
            put("error", runtime().error ?: JSONObject.NULL)
            if (BuildConfig.DEBUG) {
                val locations = SharedLocations.get(activity)
                put("locationConsumers", locations.subscriberCount())
                put("platformLocationListeners", locations.platformListenerCount())
            }
        }.toString()
    } catch (error: Exception) {
        // Any exception, including parse errors, becomes a state "error" object carrying the
        // message.
        JSONObject().put("state", "error").put("error", error.message).toString()
    }

    @JavascriptInterface
    fun command(action: String, payload: String): Boolean {
        // Returns false at once for a payload over 1,048,576 characters, an unlisted action or
        // non-JSON payload; true only means the action was queued, and its outcome shows up in
        // status.
        if (payload.length > 1_048_576 || action !in listOf("start", "resume", "end", "mute", "settings", "replan")) return false
        val value = try { JSONObject(payload) } catch (_: Exception) { return false }
        activity.runOnUiThread {
            try {
                // Each command clears the previous error first.
                runtime().error = null
                when (action) {
                    "replan" -> {
                        // Replan needs a running service; otherwise check throws and its message
                        // becomes the error.
                        checkNotNull(NavigationService.instance) { "Mulai navigasi sebelum perhitungan ulang." }
                            .replan(value)
                        return@runOnUiThread
                    }
                    "end" -> {
                        // Clearing the request token stops status from reporting "starting"; the
                        // session ends through the service if one is running, else directly.
                        runtime().request = null
                        NavigationService.instance?.end()
                            ?: runtime().session.end()
                        return@runOnUiThread
                    }
                    "mute" -> {
                        // Mute is applied to the session and, when running, to the service.
                        runtime().session.setMuted(value.optBoolean("muted"))
                        NavigationService.instance?.mute(value.optBoolean("muted"))
                        return@runOnUiThread
                    }
                    "settings" -> {
                        activity.startActivity(
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + activity.packageName)
                            )
                        )
                        return@runOnUiThread
                    }
                }
                // Only start and resume reach this point, since every other listed action has
                // returned.
                check(activity.hasWindowFocus()) { "Buka aplikasi untuk memulai navigasi." }
                if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED &&
                    activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    // Neither location permission is held, so one is requested under code 33 and
                    // the start is abandoned; the page must retry after granting.
                    activity.requestPermissions(
                        arrayOf(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION
                        ),
                        33
                    )
                    runtime().error = "Berikan izin lokasi lalu mulai kembali. Jika ditolak permanen, buka pengaturan izin."
                    return@runOnUiThread
                }
                if (Build.VERSION.SDK_INT >= 33 &&
                    activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    // Notification permission is requested on API 33 and above, but its result
                    // does not block starting.
                    activity.requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 34)
                }
                if (action == "start") {
                    // A new session is built from the payload route; planId blank becomes null and
                    // completedDestinations defaults to 0.
                    runtime().session.start(value.getJSONObject("route"), value.optBoolean("synthetic"))
                    LiveNavigation.bind(
                        activity,
                        runtime().session.status().getString("id"),
                        value.optString("planId").ifBlank { null },
                        value.optInt("completedDestinations")
                    )
                    runtime().replan = null
                }
                // Both start and resume require the session to be paused or interrupted before the
                // service is started.
                check(runtime().session.status().getString("state") in listOf("paused", "interrupted")) {
                    "Sesi belum siap dilanjutkan."
                }
                // The fresh token is stored in the runtime and passed to the service as the
                // "request" extra.
                val token = UUID.randomUUID().toString()
                runtime().request = token
                activity.startForegroundService(Intent(activity, NavigationService::class.java).putExtra("request", token))
            } catch (error: Exception) {
                // On any failure the pending token is dropped and a fallback message is used when
                // the exception has none.
                runtime().request = null
                runtime().error = error.message ?: "Navigasi belum dimulai"
            }
        }
        return true
    }
}
