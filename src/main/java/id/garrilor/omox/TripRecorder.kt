/*
 * Records trips, with their state-of-charge readings, location fixes, legs and charging sessions,
 * as an append-only event log, and keeps an in-memory model that it derives by replaying that log.
 * Each public mutator checks the current trip's state and then calls emit, which persists a JSON
 * event through TripEvents, applies it and rotates historyRevision. The constructor replays the
 * stored log through apply, so apply must accept every event that emit writes. resume hands out a
 * generation token that location must present, and pause, end and interrupt clear it, which shuts
 * out stale location sources.
 */
package id.garrilor.omox

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * now is the clock for event timestamps and charge durations. bootId tags location events so that
 * the elapsedNanos ordering check only compares readings from the same boot.
 */
class TripRecorder(private val events: TripEvents,
                   private val now: () -> Long = System::currentTimeMillis,
                   private val bootId: String = "test") {
    /**
     * This is the last trip started, and it is the same object as the last entry in trips, so
     * changes made through current also show in history.
     */
    private var current: JSONObject? = null
    /**
     * This token is issued by resume and is null whenever no location source should be accepted.
     */
    private var generation: String? = null
    /**
     * This holds the latest state-of-charge reading from a soc, charge-start or charge-end event,
     * exposed by liveSnapshot.
     */
    private var latestActual: JSONObject? = null
    private var trips = JSONArray()
    /**
     * This is the highest elapsedNanos accepted for this bootId in the current trip. It starts at
     * -1 so that a first reading of 0 passes the strictly-increasing check.
     */
    private var lastElapsed = -1L
    /**
     * A new value is assigned on every emit and on every deletion, so a revision taken from
     * calibrationSnapshot goes stale once history changes.
     */
    private var historyRevision = UUID.randomUUID().toString()

    init {
        // Rebuild state from the stored event log; a trip left active is marked interrupted.
        events.read().forEach { apply(JSONObject(it)) }
        // generation is still null at this point, so location rejects fixes until resume issues a
        // new token.
        if (current?.getString("state") == "active") emit("interrupt")
    }

    /**
     * For start, tripId comes from data because current is not set yet. Every other type
     * dereferences current, so callers check that a trip exists first. The event is appended
     * before it is applied, so if append throws, memory stays unchanged.
     */
    private fun emit(type: String, data: JSONObject = JSONObject()) {
        val event = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("type", type)
            .put("tripId", if (type == "start") data.getString("id") else current!!.getString("id"))
            .put("at", now())
            .put("data", data)
        events.append(event.toString())
        apply(event)
        historyRevision = UUID.randomUUID().toString()
    }

    /**
     * This reducer is shared by emit and by replay. It does no state checks and trusts the log
     * order, so an event type that a caller would reject is still applied here.
     */
    private fun apply(event: JSONObject) {
        val data = event.getJSONObject("data")
        val at = event.getLong("at")
        val type = event.getString("type")
        when (type) {
            "start" -> {
                lastElapsed = -1L
                latestActual = null
                // A new trip starts paused with a single open leg that carries the prediction.
                // trips receives the same object that current points to.
                current = JSONObject()
                    .put("id", data.getString("id"))
                    .put("startedAt", at)
                    .put("state", "paused")
                    .put("profile", data.getJSONObject("profile"))
                    .put("synthetic", data.getBoolean("synthetic"))
                    .put("locations", JSONArray()).put("observations", JSONArray())
                    .put("charges", JSONArray())
                    .put("legs", JSONArray().put(JSONObject()
                        .put("startedAt", at)
                        .put("prediction", data.opt("prediction") ?: JSONObject.NULL)))
                trips.put(current)
            }
            "resume", "pause", "interrupt", "end" -> {
                val state = mapOf("resume" to "active", "pause" to "paused",
                    "interrupt" to "interrupted", "end" to "ended")
                    .getValue(type)
                current!!.put("state", state).put("updatedAt", at)
                // Ending a trip also closes its last leg; legs started by nextLeg are closed when
                // the next leg opens.
                if (state == "ended") {
                    current!!.put("endedAt", at)
                    val legs = current!!.getJSONArray("legs")
                    legs.getJSONObject(legs.length() - 1).put("endedAt", at)
                }
            }
            "soc" -> current!!.getJSONArray("observations").put(data.put("at", at))
            "location" -> {
                current!!.getJSONArray("locations").put(data)
                // Readings from another boot leave lastElapsed untouched. After a restart with a
                // new bootId it stays -1, so the new boot's elapsed counter is accepted.
                if (data.optString("bootId") == bootId)
                    lastElapsed = maxOf(lastElapsed, data.getLong("elapsedNanos"))
                if (data.getBoolean("mock")) current!!.put("synthetic", true)
            }
            "leg" -> {
                // The previous leg is closed and a new leg starts at the same timestamp.
                val legs = current!!.getJSONArray("legs")
                legs.getJSONObject(legs.length() - 1).put("endedAt", at)
                legs.put(data.put("startedAt", at))
            }
            "charge-start" -> current!!.getJSONArray("charges").put(data.put("startedAt", at))
            "charge-end" -> openCharge()!!.put("endedAt", at)
                .put("endSoc", data.getDouble("soc"))
                .put("durationMs", data.opt("durationMs") ?: JSONObject.NULL)
        }
        // charge-start carries its reading under startSoc; soc and charge-end use soc.
        if (listOf("soc", "charge-start", "charge-end").contains(type)) latestActual = JSONObject()
            .put("id", event.getString("id")).put("at", at).put("source", type)
            .put("soc", data.getDouble(if (type == "charge-start") "startSoc" else "soc"))
    }

    @Synchronized fun start(profile: JSONObject, prediction: JSONObject?, synthetic: Boolean): String {
        // Starting is allowed only with no trip or an ended one. Profile and prediction are
        // deep-copied through toString, so later changes by the caller do not leak into the log.
        if (current?.getString("state")?.let { it != "ended" } == true)
            throw IllegalStateException("Selesaikan trip sebelumnya.")
        val id = UUID.randomUUID().toString()
        emit("start", JSONObject().put("id", id).put("profile", JSONObject(profile.toString()))
            .put("prediction", prediction?.let { JSONObject(it.toString()) } ?: JSONObject.NULL)
            .put("synthetic", synthetic))
        return id
    }

    @Synchronized fun resume(): String {
        // Each resume issues a fresh token, so fixes tagged with an earlier token are rejected by
        // location.
        if (current?.getString("state") !in listOf("paused", "interrupted"))
            throw IllegalStateException("Trip tidak dapat dilanjutkan.")
        if (openCharge() != null) throw IllegalStateException("Akhiri sesi isi sebelum melanjutkan.")
        emit("resume"); generation = UUID.randomUUID().toString(); return generation!!
    }

    @Synchronized fun pause() {
        if (current?.getString("state") != "active") throw IllegalStateException("Trip tidak aktif.")
        emit("pause"); generation = null
    }

    @Synchronized fun end() {
        // Paused, active and interrupted trips can all be ended; only no trip or an already ended
        // trip throws.
        if (current?.getString("state")?.let { it != "ended" } != true)
            throw IllegalStateException("Tidak ada trip berjalan.")
        if (openCharge() != null) throw IllegalStateException("Akhiri sesi isi sebelum menyelesaikan trip.")
        emit("end"); generation = null
    }

    @Synchronized fun observeSoc(soc: Double) {
        if (current?.getString("state")?.let { it != "ended" } != true)
            throw IllegalStateException("Tidak ada trip berjalan.")
        require(soc.isFinite() && soc in 0.0..100.0) { "SOC harus 0–100%." }
        emit("soc", JSONObject().put("soc", soc).put("source", "manual")
            .put("legIndex", current!!.getJSONArray("legs").length() - 1))
    }

    @Synchronized fun location(token: String, lat: Double, lon: Double, accuracy: Double,
                               elapsed: Long, at: Long, mock: Boolean): Boolean {
        // A wrong or stale token, or a non-active trip, returns false without recording anything.
        if (generation != token || current?.getString("state") != "active") return false
        // elapsed must strictly increase: with lastElapsed 5000, an elapsed of 5000 is rejected
        // and 5001 is accepted. Accuracy is limited to 0–100 meters.
        if (elapsed <= lastElapsed || !lat.isFinite() || !lon.isFinite() || lat !in -90.0..90.0
            || lon !in -180.0..180.0 || !accuracy.isFinite() || accuracy !in 0.0..100.0) return false
        emit("location", JSONObject().put("lat", lat).put("lon", lon)
            .put("accuracyMeters", accuracy).put("bootId", bootId)
            .put("elapsedNanos", elapsed).put("at", at).put("mock", mock)
            .put("generation", token)
            .put("legIndex", current!!.getJSONArray("legs").length() - 1))
        lastElapsed = elapsed; return true
    }

    /**
     * Only the last charge is checked, because beginCharge refuses to open a second one while one
     * is open.
     */
    private fun openCharge(): JSONObject? {
        val charges = current?.getJSONArray("charges") ?: return null
        return if (charges.length() > 0 && !charges.getJSONObject(charges.length() - 1).has("endedAt"))
            charges.getJSONObject(charges.length() - 1) else null
    }

    @Synchronized fun interrupt() {
        // The token is cleared even when the trip is not active; an interrupt event is emitted
        // only for an active trip.
        generation = null
        if (current?.getString("state") == "active") emit("interrupt")
    }

    @Synchronized fun beginCharge(soc: Double, powerWatts: Double?, name: String) {
        if (current == null || current!!.getString("state") == "ended" || openCharge() != null)
            throw IllegalStateException("Sesi isi tidak dapat dimulai.")
        require(soc.isFinite() && soc in 0.0..100.0)
        powerWatts?.let { require(it.isFinite() && it > 0.0 && it <= 10_000.0) }
        require(name.length <= 200)
        // An active trip is paused first, so its pause event is logged before charge-start. The
        // last location fix is copied into the charge.
        if (current!!.getString("state") == "active") pause()
        val locations = current!!.getJSONArray("locations")
        emit("charge-start", JSONObject().put("startSoc", soc)
            .put("powerWatts", powerWatts ?: JSONObject.NULL).put("name", name)
            .put("location", if (locations.length() > 0)
                JSONObject(locations.getJSONObject(locations.length() - 1).toString())
            else JSONObject.NULL))
    }

    @Synchronized fun finishCharge(soc: Double) {
        val charge = openCharge() ?: throw IllegalStateException("Tidak ada sesi isi terbuka.")
        require(soc.isFinite() && soc in 0.0..100.0)
        // If the clock moved backwards, for example startedAt 1000 and now 900, the duration is
        // -100 and is stored as null.
        val duration = now() - charge.getLong("startedAt")
        emit("charge-end", JSONObject().put("soc", soc)
            .put("durationMs", if (duration >= 0) duration else JSONObject.NULL))
    }

    @Synchronized fun nextLeg(prediction: JSONObject?) {
        // A new leg needs a paused or interrupted trip with no open charge.
        if (current?.getString("state") !in listOf("paused", "interrupted") || openCharge() != null)
            throw IllegalStateException("Jeda trip dan akhiri sesi isi sebelum etape baru.")
        emit("leg", JSONObject().put("prediction", prediction?.let { JSONObject(it.toString()) }
            ?: JSONObject.NULL))
    }

    /**
     * liveSnapshot adds copies of the latest reading and the profile to status, so callers cannot
     * mutate internal state.
     */
    @Synchronized fun liveSnapshot(): JSONObject = status()
        .put("actual", latestActual?.let { JSONObject(it.toString()) } ?: JSONObject.NULL)
        .put("profile", current?.optJSONObject("profile")?.let {
            JSONObject(it.toString()) } ?: JSONObject.NULL)

    @Synchronized fun calibrationSnapshot(): JSONObject =
        JSONObject().put("revision", historyRevision).put("trips", history())

    /**
     * The && short-circuits, so publish runs only while the revision is unchanged. It runs under
     * the lock, so no emit can slip in between the check and the publish.
     */
    @Synchronized fun publishCalibration(revision: String,
        publish: () -> Boolean): Boolean = revision == historyRevision && publish()

    /**
     * The publish callback runs while the lock is held.
     */
    @Synchronized fun publishExport(ids: Set<String>,
        publish: (JSONObject) -> String): String = publish(exportTrips(ids))

    @Synchronized fun exportTrips(ids: Set<String>): JSONObject {
        if (ids.isEmpty()) throw IllegalArgumentException("Pilih riwayat untuk diekspor.")
        val selected = (0 until trips.length()).map { trips.getJSONObject(it) }
            .filter { ids.contains(it.getString("id")) }
        // Any id that is not found shrinks selected. For example, ids {a, b} with only a present
        // gives 1 versus 2 and throws.
        if (selected.size != ids.size)
            throw IllegalArgumentException("Pilihan riwayat sudah berubah; muat ulang.")
        return TripExport.document(JSONArray(selected), now())
    }

    @Synchronized fun deleteTrips(ids: Set<String>, beforeDelete: () -> Unit = {}) {
        if (ids.isEmpty()) throw IllegalArgumentException("Pilih riwayat yang akan dihapus.")
        val selected = (0 until trips.length()).map { trips.getJSONObject(it) }
            .filter { ids.contains(it.getString("id")) }
        if (selected.size != ids.size)
            throw IllegalArgumentException("Pilihan riwayat sudah berubah; muat ulang.")
        if (!selected.all { it.getString("state") == "ended" })
            throw IllegalStateException("Selesaikan trip sebelum menghapusnya.")
        // The retained events are read before anything is deleted. If beforeDelete throws, the log
        // and memory stay untouched.
        val retained = events.read().map(::JSONObject)
            .filterNot { ids.contains(it.getString("tripId")) }
        beforeDelete()
        events.deleteTrips(ids)
        historyRevision = UUID.randomUUID().toString()
        trips = JSONArray()
        // State is reset and then rebuilt by replay, so current becomes the last remaining trip.
        // No interrupt is emitted here.
        current = null; latestActual = null; lastElapsed = -1L
        // Replay the remaining events to rebuild the in-memory history.
        retained.forEach(::apply)
    }

    /**
     * history returns a deep copy, so callers cannot mutate trips.
     */
    @Synchronized fun history(): JSONArray = JSONArray(trips.toString())
    /**
     * With no trip, the state reads idle and the counters read zero or false.
     */
    @Synchronized fun status(): JSONObject = JSONObject()
        .put("tripId", current?.getString("id") ?: JSONObject.NULL)
        .put("state", current?.getString("state") ?: "idle")
        .put("synthetic", current?.optBoolean("synthetic") ?: false)
        .put("charging", openCharge() != null)
        .put("locationCount", current?.getJSONArray("locations")?.length() ?: 0)
}
