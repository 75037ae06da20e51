/*
 * Exposes trip recording to a WebView's JavaScript through methods that return JSON strings or a
 * boolean. Every call reaches shared state through TripRuntime.get(activity): its recorder, the
 * pending startRequest token, locationStatus and a user-facing error string. Reads run on the
 * calling thread. command queues its work on the UI thread and returns at once, so its failures
 * surface later through the error field that status reports. Export writes a JSON file under the
 * cache and hands it to a share chooser; deletion first resets models.json and removes exported
 * copies inside the recorder's deleteTrips call.
 */
package id.garrilor.omox

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.webkit.JavascriptInterface
import androidx.core.content.FileProvider
import java.io.File
import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class TripBridge(private val activity: Activity) {
    /**
     * A getter, so each use looks the runtime up again instead of holding a reference in this
     * object.
     */
    private val runtime get() = TripRuntime.get(activity)

    @JavascriptInterface
    fun status(): String = try {
        runtime.recorder.status().apply {
            // While a start request is pending and the recorder is not yet active, the state reads
            // "starting". startRequest is cleared on pause, end, charge-start and any failed
            // command, which ends this override.
            if (runtime.startRequest != null && optString("state") != "active") put("state", "starting")
            put("locationStatus", runtime.locationStatus)
            // JSONObject.NULL keeps the key present with a JSON null when there is no error,
            // instead of dropping it.
            put("error", runtime.error ?: JSONObject.NULL)
        }.toString()
    } catch (e: Exception) {
        // Any failure, including one from recorder.status, is returned as a state "error" object,
        // so no exception crosses into JavaScript.
        JSONObject().put("state", "error").put("error", e.message).toString()
    }

    @JavascriptInterface
    fun history(): String = runtime.recorder.history().toString()

    @JavascriptInterface
    fun calibrationSnapshot(): String = runtime.recorder.calibrationSnapshot().toString()

    /**
     * Payloads over 65,536 characters, or arrays with fewer than 1 or more than 1000 entries,
     * throw IllegalArgumentException, which the callers turn into an error response. Duplicates
     * collapse in the set, so ["a","a"] passes the count check as 2 entries but yields one id.
     */
    private fun selectedIds(payload: String): Set<String> {
        require(payload.length <= 65_536)
        return JSONArray(payload).let { ids ->
            require(ids.length() in 1..1000) { "Pilih 1–1000 catatan." }
            List(ids.length()) { ids.getString(it) }.toSet()
        }
    }

    @JavascriptInterface
    fun exportSelected(payload: String): String = try {
        // Clears any earlier message so that status does not report a stale error after this
        // attempt.
        runtime.error = null
        runtime.recorder.publishExport(selectedIds(payload)) { document ->
            val directory = File(activity.cacheDir, "trip-exports")
            if (!directory.isDirectory && !directory.mkdirs()) {
                throw IllegalStateException("Folder ekspor tidak tersedia.")
            }
            // A random UUID in the name keeps a new export from overwriting a file that an earlier
            // share target may still be reading.
            val file = File(directory, "omox-trips-${UUID.randomUUID()}.json")
            try {
                file.outputStream().use { stream ->
                    stream.write(document.toString(2).toByteArray(Charsets.UTF_8))
                    // Forces the bytes to storage before the URI is created and handed to another
                    // app.
                    stream.fd.sync()
                }
                // deleteSelected builds the same authority string to revoke read grants on these
                // files.
                val uri = FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.trip-files",
                    file,
                )
                // The chooser launch is posted to the UI thread, and "prepared" is returned before
                // it runs. A failure there deletes the file and is reported only through
                // runtime.error.
                activity.runOnUiThread {
                    try {
                        val intent = Intent(Intent.ACTION_SEND)
                            .setType("application/json")
                            .putExtra(Intent.EXTRA_STREAM, uri)
                        // Putting the URI in ClipData lets FLAG_GRANT_READ_URI_PERMISSION apply to
                        // it when the intent passes through the chooser.
                        intent.clipData = ClipData.newRawUri("OMOX trips", uri)
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        activity.startActivity(
                            Intent.createChooser(intent, "Bagikan riwayat OMOX"),
                        )
                    } catch (e: Exception) {
                        file.delete()
                        runtime.error = "Ekspor belum dibagikan: ${e.message}. Riwayat tetap tersimpan."
                    }
                }
                JSONObject().put("status", "prepared").put("filename", file.name).toString()
            } catch (e: Exception) {
                // A failure while writing the file or getting its URI deletes the partial file and
                // rethrows it. The outer handler then returns status "error" with the exception
                // message.
                file.delete()
                throw e
            }
        }
    } catch (e: Exception) {
        JSONObject().put("status", "error").put(
            "message",
            e.message ?: "Ekspor gagal; riwayat tetap tersimpan.",
        ).toString()
    }

    @JavascriptInterface
    fun deleteSelected(payload: String): String = try {
        val ids = selectedIds(payload)
        // The block replaces models.json with an empty report and removes every exported copy. A
        // failed check throws out of it with its message, and the outer handler returns that
        // message as status "error".
        runtime.recorder.deleteTrips(ids) {
            // A version 1 report with empty model and evaluation lists, zero counts, null error
            // figures and target status "unverified".
            val report = JSONObject()
                .put("version", 1)
                .put("createdAt", Instant.now().toString())
                .put("models", JSONArray())
                .put("evaluations", JSONArray())
                .put("excluded", JSONArray())
                .put("evaluationExcluded", JSONArray())
                .put("summary", JSONObject()
                    .put("calibratedHoldoutLegs", 0)
                    .put("calibratedHoldoutTrips", 0)
                    .put("meanAbsoluteErrorPp", JSONObject.NULL)
                    .put("maxAbsoluteErrorPp", JSONObject.NULL)
                    .put("legsOutsideFivePp", 0)
                    .put("reserveBreaches", 0)
                    .put("unknownReserveLegs", 0))
                .put("target", JSONObject()
                    .put("status", "unverified")
                    .put(
                        "message",
                        "Riwayat berubah. Perbarui kalibrasi dari catatan yang tersisa; sementara memakai skenario dasar.",
                    ))
            // write returns a Boolean; false fails the check with an IllegalStateException
            // carrying the message below.
            check(DocumentStorage(activity.filesDir, "models.json").write(report.toString())) {
                "Model belum dapat dibatalkan; riwayat belum dihapus."
            }
            // listFiles returns null when the folder is absent, so with no exports there is
            // nothing to clean. Each file present first has its read grant revoked and is then
            // deleted.
            File(activity.cacheDir, "trip-exports").listFiles()?.forEach { file ->
                val uri = FileProvider.getUriForFile(
                    activity,
                    "${activity.packageName}.trip-files",
                    file,
                )
                activity.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // A file that is already gone counts as success. One that still exists after
                // delete fails the check.
                check(file.delete() || !file.exists()) {
                    "Salinan ekspor belum dapat dibersihkan; riwayat belum dihapus."
                }
            }
        }
        // This runs only after deleteTrips has returned without throwing. The ?. skips the call
        // when no NavigationService instance exists.
        activity.runOnUiThread { NavigationService.instance?.cancelReplan() }
        // count is the number of distinct ids requested, not the number of trips actually removed.
        JSONObject().put("status", "deleted").put("count", ids.size).toString()
    } catch (e: Exception) {
        JSONObject().put("status", "error").put(
            "message",
            e.message ?: "Penghapusan belum selesai.",
        ).toString()
    }

    /**
     * Refuses while the recorder reports charging. Otherwise it stores a fresh UUID as
     * startRequest and passes it to TripService as the "request" extra, so status shows "starting"
     * until the recorder turns active.
     */
    private fun launchRecording() {
        if (runtime.recorder.status().getBoolean("charging")) {
            throw IllegalStateException("Akhiri sesi isi terlebih dahulu.")
        }
        val request = UUID.randomUUID().toString()
        runtime.startRequest = request
        activity.startForegroundService(
            Intent(activity, TripService::class.java).putExtra("request", request),
        )
    }

    @JavascriptInterface
    fun command(action: String, payload: String): Boolean {
        // Oversized payloads (over 524,288 characters), payloads that are not JSON objects and
        // unknown actions return false at once. true only means the action was queued, not that it
        // succeeded.
        if (payload.length > 524_288) return false
        val data = try {
            JSONObject(payload)
        } catch (_: Exception) {
            return false
        }
        if (action !in listOf(
                "start",
                "resume",
                "pause",
                "end",
                "soc",
                "charge-start",
                "charge-end",
                "leg",
            )
        ) {
            return false
        }
        // All further work runs later on the UI thread. Failures are kept in runtime.error for
        // status to return.
        activity.runOnUiThread {
            try {
                runtime.error = null
                if (action in listOf("start", "resume")) {
                    // A start or resume is accepted only while the activity window has focus.
                    if (!activity.hasWindowFocus()) {
                        throw IllegalStateException("Buka aplikasi untuk memulai perekaman.")
                    }
                    val coarse = activity.checkSelfPermission(
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                    ) == PackageManager.PERMISSION_GRANTED
                    val fine = activity.checkSelfPermission(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                    ) == PackageManager.PERMISSION_GRANTED
                    // Either location permission is enough. With neither, both are requested with
                    // request code 31, and the action stops without throwing, leaving a message
                    // that asks the user to retry. actualChanged is not called in that case.
                    if (!coarse && !fine) {
                        activity.requestPermissions(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION,
                            ),
                            31,
                        )
                        runtime.error =
                            "Berikan izin lokasi lalu tekan mulai/lanjut kembali. Perencanaan tetap tersedia tanpa izin."
                        return@runOnUiThread
                    }
                    // Notification permission is requested on API 33 and above with request code
                    // 32, but recording goes ahead whether or not it is granted.
                    if (Build.VERSION.SDK_INT >= 33 && activity.checkSelfPermission(
                            Manifest.permission.POST_NOTIFICATIONS,
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        activity.requestPermissions(
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            32,
                        )
                    }
                }
                when (action) {
                "start" -> {
                    // getDouble throws if soc is missing or not numeric. NaN or an out-of-range
                    // value such as 101.5 fails require.
                    val soc = data.getDouble("soc")
                    require(soc.isFinite() && soc in 0.0..100.0)
                    // profile is required, while prediction and synthetic are optional. The
                    // recorder is started and given the first SoC before the service is launched.
                    runtime.recorder.start(
                        data.getJSONObject("profile"),
                        data.optJSONObject("prediction"),
                        data.optBoolean("synthetic"),
                    )
                    runtime.recorder.observeSoc(soc)
                    launchRecording()
                }
                "resume" -> {
                    // Resume is allowed only from "paused" or "interrupted".
                    check(
                        runtime.recorder.status().getString("state") in
                            listOf("paused", "interrupted"),
                    ) { "Trip belum siap dilanjutkan." }
                    launchRecording()
                }
                "pause" -> {
                    // If the trip is not active but a start was pending, pause just cancels that
                    // start without an error. With neither, it throws "Trip tidak aktif.".
                    val pending = runtime.startRequest != null
                    runtime.startRequest = null
                    if (runtime.recorder.status().getString("state") == "active") {
                        runtime.recorder.pause()
                    } else if (!pending) {
                        throw IllegalStateException("Trip tidak aktif.")
                    }
                    TripService.instance?.stopRecording()
                }
                "end" -> {
                    runtime.startRequest = null
                    runtime.recorder.end()
                    TripService.instance?.stopRecording()
                }
                "soc" -> runtime.recorder.observeSoc(data.getDouble("soc"))
                "leg" -> runtime.recorder.nextLeg(data.optJSONObject("prediction"))
                "charge-start" -> {
                    runtime.startRequest = null
                    // isNull is true for a missing key as well as a JSON null, so both give a null
                    // power. optString gives "" when name is absent.
                    runtime.recorder.beginCharge(
                        data.getDouble("soc"),
                        if (data.isNull("powerWatts")) null else data.getDouble("powerWatts"),
                        data.optString("name"),
                    )
                    TripService.instance?.stopRecording()
                }
                "charge-end" -> runtime.recorder.finishCharge(data.getDouble("soc"))
                else -> Unit
            }
                // Runs after every action that completes without throwing.
                NavigationService.instance?.actualChanged()
            } catch (e: Exception) {
                // Clearing the pending start on failure keeps status from staying at "starting".
                runtime.startRequest = null
                runtime.error = e.message ?: "Catatan belum tersimpan"
            }
        }
        return true
    }
}
