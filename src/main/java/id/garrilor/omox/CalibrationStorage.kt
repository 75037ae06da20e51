/*
 * Exposes a JSON document to WebView script and sends every write through the trip recorder, which
 * receives the document's historyRevision and runs the conditional write.
 */
package id.garrilor.omox

import android.content.Context
import android.webkit.JavascriptInterface
import org.json.JSONObject

class CalibrationStorage(context: Context) {
    private val context = context.applicationContext
    private val document = DocumentStorage(context.filesDir, "models.json")

    @JavascriptInterface fun read() = document.read()
    @JavascriptInterface fun write(value: String) = compareAndWrite(read(), value)

    @JavascriptInterface fun compareAndWrite(expected: String?, value: String): Boolean {
        return try {
            // A missing historyRevision, malformed JSON or any thrown exception makes the call
            // return false.
            val revision = JSONObject(value).getString("historyRevision")
            TripRuntime.get(context).recorder.publishCalibration(revision) {
                document.compareAndWrite(expected, value)
            }
        } catch (_: Exception) { false }
    }
}
