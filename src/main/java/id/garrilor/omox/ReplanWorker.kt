/*
 * Rebuilds the energy prediction for each remaining leg of the active plan. It checks that the
 * plan is still active and picks the consumption rate. It asks the provider for legs from the
 * current position through the remaining destinations, then for each leg's elevations. SOC carries
 * from leg to leg, and the new predictions are compared with earlier ones for the same plan. Every
 * provider call polls the shared transport, and close() both ends that polling and releases the
 * transport.
 */
package id.garrilor.omox

import android.content.Context
import android.os.Handler
import android.os.Looper
import kotlin.math.abs
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Recomputes the bound plan's remaining legs from the latest SOC reading and position. The work
 * runs on its own thread at once; the outcome reaches the callback on the main looper, once, and
 * never after close(). plans.json is not written, so the plan's planningRevision stays.
 */
class ReplanWorker(
    context: Context,
    private val request: JSONObject,
    private val callback: (JSONObject) -> Unit,
) {
    private val context = context.applicationContext
    private val transport = RoutingTransport()
    private val main = Handler(Looper.getMainLooper())
    @Volatile private var closed = false

    init {
        // Any exception becomes an error outcome carrying its message, including a failed check in
        // fetch or a missing JSON key.
        Thread {
            val outcome = try {
                compute()
            } catch (error: Exception) {
                failure("error", error.message ?: "Perhitungan ulang belum berhasil.")
            }
            main.post {
                // close() runs before the callback, so the flag blocks a second delivery and the
                // transport is released; after an outside close() the outcome is dropped.
                if (!closed) {
                    close()
                    callback(outcome)
                }
            }
        }.start()
    }

    fun close() {
        closed = true
        transport.close()
    }

    private fun failure(status: String, message: String) =
        JSONObject().put("status", status).put("message", message)

    private fun document(name: String) = DocumentStorage(context.filesDir, name).read()?.let(::JSONObject)

    private fun compute(): JSONObject {
        val planId = request.getString("planId")
        val plans = document("plans.json")
        val records = plans?.optJSONArray("records") ?: JSONArray()
        val plan = (0 until records.length()).map(records::getJSONObject).firstOrNull { it.optString("id") == planId }
        // A plan that exists but is no longer activeId is treated as superseded, the same as a
        // missing one.
        if (plan == null || plans?.optString("activeId") != planId) {
            return failure("superseded", "Rencana aktif berubah. Mulai navigasi etape dari rencana yang dipilih.")
        }
        val observation = request.optJSONObject("observation")
        val position = observation?.optJSONObject("position")
        if (observation == null || observation.isNull("soc") || position == null) {
            return failure("needs-soc", "Simpan SOC dan tunggu lokasi terbaru untuk menghitung ulang.")
        }
        // The energy rule: a verified calibration's consumption, else the profile's.
        val profile = context.getSharedPreferences("omox-profile", Context.MODE_PRIVATE)
            .getString("profile", null)?.let(::JSONObject) ?: JSONObject()
        val models = document("models.json")
        val model = models?.optJSONArray("models")?.optJSONObject(0)
            ?.takeIf { models.optJSONObject("target")?.optString("status") == "verified" }
        val calibrated = model?.has("consumptionWhPerKm") == true
        val needed = listOf("batteryKwh", "reservePercent") + if (calibrated) listOf() else listOf("consumptionWhPerKm")
        // isNull is true for absent keys and for JSON nulls, and only the first missing field is
        // named.
        needed.firstOrNull { profile.isNull(it) }?.let { return failure("error", "Profil belum lengkap: $it.") }
        val consumption = (if (calibrated) model!! else profile).getDouble("consumptionWhPerKm")
        val battery = profile.getDouble("batteryKwh")
        val reserve = profile.getDouble("reservePercent")
        // SOC points used over km kilometres: 10 km at 35 Wh/km is 350 Wh, and 350 divided by 2.9
        // kWh times 10, which is 29, gives about 12.07 points.
        fun drop(km: Double) = km * consumption / (battery * 10)

        val completed = request.optInt("completedDestinations")
        val destinations = plan.getJSONArray("destinations")
        // completed must index a destination; a value equal to the count means none remain.
        if (completed !in 0 until destinations.length()) return failure("error", "Tidak ada tujuan tersisa.")
        // The route starts at the observed position and runs through each destination not yet
        // reached, in order.
        val locations = JSONArray().put(JSONObject().put("lat", position.getDouble("lat")).put("lon", position.getDouble("lon")))
        for (i in completed until destinations.length()) {
            val destination = destinations.getJSONObject(i)
            locations.put(JSONObject().put("lat", destination.getDouble("lat")).put("lon", destination.getDouble("lon")))
        }
        val legs = fetch("route", JSONObject().put("locations", locations).put("costing", "motor_scooter")
            .put("directions_options", JSONObject().put("language", "id-ID")))
            .getJSONObject("trip").getJSONArray("legs")

        val travelKm = request.optJSONObject("travelSinceObservation")?.optDouble("distanceKm", 0.0) ?: 0.0
        // Travel since the reading is charged at the same rate before the first leg starts.
        val estimated = observation.getDouble("soc") - drop(travelKm)
        val earlier = document("predictions.json")?.takeIf { it.optString("planId") == planId }
            ?.optJSONArray("legs") ?: JSONArray()
        val planLegs = JSONArray()
        val changes = JSONArray()
        var departure = estimated
        var feasible = true
        for (i in 0 until legs.length()) {
            val route = route(legs.getJSONObject(i))
            val heights = fetch("elevation", JSONObject().put("shape", route.getJSONArray("geometry")))
                .getJSONArray("height")
            // Only climbs count: heights 10, 20, 15, 25 give 10 + 0 + 10 = 20 m.
            val ascent = (1 until heights.length()).sumOf { max(0.0, heights.getDouble(it) - heights.getDouble(it - 1)) }
            val arrival = departure - drop(route.getDouble("distanceKm"))
            // A leg fits when arrival stays at or above the reserve: departing at 80 with a
            // 12-point drop arrives at 68, which fits a 15 reserve.
            val fits = arrival >= reserve
            val legIndex = completed + i
            val prediction = JSONObject()
                .put("planId", planId)
                .put("legIndex", legIndex)
                .put("distanceKm", route.getDouble("distanceKm"))
                .put("ascentMeters", ascent)
                .put("consumptionWhPerKm", consumption)
                .put("source", if (calibrated) "calibrated" else "profile")
                .put("departureSoc", departure)
                .put("arrivalSoc", arrival)
                .put("feasible", fits)
            // One failing leg makes the outcome no-plan, but the loop still predicts every leg and
            // collects the changes.
            feasible = feasible && fits
            val before = (0 until earlier.length()).map(earlier::getJSONObject)
                .firstOrNull { it.optInt("legIndex", -1) == legIndex }
            // A change is logged when arrival moves by more than 5 points or feasibility flips; a
            // leg with no earlier prediction is never logged.
            if (before != null && (abs(before.getDouble("arrivalSoc") - arrival) > 5 ||
                    before.getBoolean("feasible") != fits)) {
                changes.put(JSONObject().put("legIndex", legIndex).put("before", before).put("after", prediction))
            }
            planLegs.put(JSONObject().put("route", route).put("prediction", prediction))
            departure = arrival
        }
        val outcome = JSONObject()
            .put("status", if (feasible) "planned" else "no-plan")
            .put("changes", changes)
            .put("departureSource", JSONObject()
                .put("observationId", observation.optString("id"))
                .put("soc", observation.getDouble("soc"))
                .put("observedAt", observation.optString("observedAt"))
                .put("travelKm", travelKm)
                .put("estimatedSoc", estimated))
        return if (feasible) outcome.put("plan", JSONObject().put("id", planId).put("legs", planLegs)) else outcome
    }

    /** Asks the provider through the transport and waits for its answer, as the page does. */
    private fun fetch(operation: String, payload: JSONObject): JSONObject {
        val id = transport.request(operation, payload.toString())
        // An empty id means the transport refused the request; the check throws, and the worker
        // reports an error.
        check(id.isNotEmpty()) { "Permintaan ke penyedia ditolak." }
        // Polls every 100 ms until an answer arrives; a close() from the main thread ends the wait
        // through the volatile flag.
        while (!closed) {
            val answer = transport.take(id)?.let(::JSONObject)
            if (answer == null) {
                Thread.sleep(100)
                continue
            }
            // A provider failure throws with the provider's message, which the worker thread turns
            // into an error outcome.
            check(answer.getBoolean("ok")) { answer.getString("message") }
            return answer.getJSONObject("data")
        }
        throw IllegalStateException("Perhitungan ulang dibatalkan.")
    }

    /** One leg of the provider's answer as a Route: the shape is a polyline with 6 decimals. */
    private fun route(leg: JSONObject): JSONObject {
        val shape = leg.getString("shape")
        val geometry = JSONArray()
        // Running totals for latitude, then longitude, because each encoded pair is a delta from
        // the previous point.
        val value = LongArray(2)
        var index = 0
        while (index < shape.length) {
            for (axis in 0..1) {
                var result = 0L
                var shift = 0
                do {
                    // Each character minus 63 carries 5 bits, lowest chunk first; a value of 0x20
                    // or more means another chunk follows.
                    val byte = shape[index++].code - 63
                    result = result or ((byte and 0x1f).toLong() shl shift)
                    shift += 5
                } while (byte >= 0x20)
                // Zigzag sign: an odd result is negative, so 3 gives (3 shr 1).inv() = -2, and 4
                // gives 2.
                value[axis] += if (result and 1L != 0L) (result shr 1).inv() else result shr 1
            }
            // The integers are millionths of a degree.
            geometry.put(JSONObject().put("lat", value[0] / 1e6).put("lon", value[1] / 1e6))
        }
        val maneuvers = JSONArray()
        val given = leg.optJSONArray("maneuvers") ?: JSONArray()
        for (i in 0 until given.length()) {
            val maneuver = given.getJSONObject(i)
            // Only each maneuver's start index and instruction are kept; a missing instruction
            // becomes an empty string.
            maneuvers.put(JSONObject().put("begin_shape_index", maneuver.getInt("begin_shape_index"))
                .put("instruction", maneuver.optString("instruction")))
        }
        // The summary length of the leg is copied as distanceKm.
        return JSONObject()
            .put("status", "ready")
            .put("distanceKm", leg.getJSONObject("summary").getDouble("length"))
            .put("geometry", geometry)
            .put("maneuvers", maneuvers)
    }
}
