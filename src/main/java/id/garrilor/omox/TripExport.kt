package id.garrilor.omox

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

/** The JSON document of an exported trip history file. */
object TripExport {
    fun document(trips: JSONArray, exportedAt: Long): JSONObject = JSONObject()
        .put("format", "omox-trips")
        .put("version", 1)
        .put("exportedAt", Instant.ofEpochMilli(exportedAt).toString())
        .put("appVersion", BuildConfig.VERSION_NAME)
        .put("trips", trips)
}
