/*
 * Links a running navigation session to a stored charging plan and asks the owning service to
 * recompute that plan when a new SOC reading arrives or the route goes off-route. The companion
 * bind writes the link (plan id, plan revision, profile document, session id) to preferences, and
 * each instance reads it once, at construction. observe and location gather the newest SOC
 * reading, GPS fixes and the travel trace. pulse checks the preconditions and, if they all hold,
 * sends one request through owner.replan. finished releases the wait for the result, and replaced
 * moves the link to a new session id.
 */
package id.garrilor.omox

import android.content.Context
import android.location.Location
import android.os.SystemClock
import java.time.Instant
import org.json.JSONObject

class LiveNavigation(private val context: Context, private val owner: NavigationService) {
    private val runtime = NavigationRuntime.get(context)
    private val preferences = context.getSharedPreferences("omox-live-navigation", Context.MODE_PRIVATE)
    /**
     * If the stored JSON cannot be parsed, binding is null, so bound() is false and every entry
     * point returns early.
     */
    private var binding = preferences.getString("binding", null)?.let {
        try { JSONObject(it) } catch (_: Exception) { null }
    }
    private var charging = false
    private var actual: JSONObject? = null
    private var pending: String? = null
    private var last: Location? = null
    private val trace = JourneyTrace()
    /**
     * Starting at -60000 lets the first off-route or retry attempt pass the 60 second throttle in
     * pulse, because elapsedRealtime is never negative.
     */
    private var attemptElapsed = -60000L
    /**
     * Set between owner.replan and finished, so only one request is in flight at a time.
     */
    private var waitingForResult = false
    /**
     * Holds "status:message" of the last published notice so that repeats are dropped.
     */
    private var lastNotice = ""

    private fun bound(): Boolean {
        val stored = binding ?: return false
        // Once the session id changes, the instance stays unbound until replaced() stores the new
        // id.
        return stored.optString("navigationId") == runtime.session.status().optString("id")
    }

    fun observe() {
        if (!bound()) return
        val snapshot = TripRuntime.get(context).recorder.liveSnapshot()
        charging = snapshot.optBoolean("charging")
        val reading = snapshot.optJSONObject("actual")
        if (reading == null) {
            notice("needs-soc", "Mulai rekaman trip dan simpan SOC motor untuk perhitungan ulang otomatis.")
            return
        }
        // A reading id that was already handled brings nothing new. A new id cancels any request
        // in flight, because it was built on the older reading.
        if (reading.optString("id") == actual?.optString("id")) return
        owner.cancelReplan()
        waitingForResult = false
        // Copied through toString, so later changes to the snapshot object cannot alter the stored
        // reading.
        actual = JSONObject(reading.toString())
        trace.observeSoc(reading.getLong("at"), System.currentTimeMillis(), SystemClock.elapsedRealtime())
        // The reading's source becomes the reason sent with the next request.
        pending = reading.getString("source")
        if (charging) notice("charging", "Pengisian belum selesai. Simpan SOC akhir untuk memperbarui rencana.")
        else pulse()
    }

    fun location(fix: Location) {
        if (!bound()) return
        // Runs observe first, so an SOC saved just now is taken up before this fix is used.
        observe()
        val sample = TraceFix(
            fix.latitude, fix.longitude,
            if (fix.hasAltitude()) fix.altitude else null,
            if (fix.hasAccuracy()) fix.accuracy.toDouble() else Double.NaN,
            fix.elapsedRealtimeNanos / 1_000_000
        )
        // Samples that the trace rejects do not update last and do not trigger a pulse.
        if (!trace.location(sample, SystemClock.elapsedRealtime())) return
        last = Location(fix)
        // Off-route fills pending only when it is empty, so a pending SOC reason is not
        // overwritten.
        if (runtime.session.status().optString("location") == "off-route" && pending == null) {
            pending = "off-route"
        }
        pulse()
    }

    fun pulse() {
        if (!bound() || charging || waitingForResult || pending == null) return
        val reading = actual
        val travel = trace.snapshot()
        if (reading == null || !travel.complete) {
            notice("needs-soc", "Simpan SOC baru; jejak/elevasi sejak pembacaan sebelumnya belum lengkap.")
            return
        }
        val fix = last
        // The position fix must be at most 30 seconds old.
        if (fix == null || SystemClock.elapsedRealtimeNanos() - fix.elapsedRealtimeNanos > 30_000_000_000L) {
            notice("waiting-location", "Menunggu lokasi presisi terbaru untuk menghitung ulang.")
            return
        }
        val stored = binding!!
        val planId = stored.getString("planId")
        val archive = DocumentStorage(context.filesDir, "plans.json").read()?.let { JSONObject(it) }
        val records = archive?.optJSONArray("records")
        val plan = (0 until (records?.length() ?: 0)).map { records!!.getJSONObject(it) }
            .firstOrNull { it.optString("id") == planId }
        // The plan is superseded if another plan is active or this plan's revision has changed.
        // Pending is cleared, so no retry follows.
        if (archive?.optString("activeId") != planId ||
            plan?.optString("planningRevision") != stored.optString("planningRevision")
        ) {
            pending = null
            notice("superseded", "Rencana aktif berubah. Mulai navigasi etape dari rencana yang dipilih.")
            return
        }
        val profile = context.getSharedPreferences("omox-profile", Context.MODE_PRIVATE)
            .getString("profile", null)
        // bind stores JSON null when there is no profile; mapping it back to null lets it compare
        // equal to an absent preference.
        val original = if (stored.isNull("profileDocument")) null
        else stored.optString("profileDocument")
        if (profile != original) {
            pending = null
            notice("superseded", "Profil berubah. Hitung rencana dan mulai navigasi etape kembali.")
            return
        }
        val reason = pending!!
        // Off-route and retry are throttled to one attempt per 60 s, and their pending reason is
        // kept. For example, after an attempt at 100000 ms, a retry at 130000 ms waits until a
        // pulse at or after 160000 ms. SOC-driven reasons skip this check.
        if (reason in listOf("off-route", "retry") && SystemClock.elapsedRealtime() - attemptElapsed < 60_000L) return
        val observation = JSONObject()
            .put("id", reading.getString("id"))
            .put("soc", reading.getDouble("soc"))
            .put("observedAt", Instant.ofEpochMilli(reading.getLong("at")).toString())
            .put("position", JSONObject().put("lat", fix.latitude).put("lon", fix.longitude)
                .put("accuracyMeters", fix.accuracy.toDouble())
                .put("observedAt", Instant.ofEpochMilli(
                    System.currentTimeMillis() -
                        (SystemClock.elapsedRealtimeNanos() - fix.elapsedRealtimeNanos) / 1_000_000
                ).toString()))
        val input = JSONObject().put("planId", planId).put("observation", observation)
            .put("reason", reason)
            .put("completedDestinations", stored.optInt("completedDestinations"))
            .put("travelSinceObservation", JSONObject().put("complete", travel.complete)
                .put("distanceKm", travel.distanceKm).put("ascentMeters", travel.ascentMeters))
        // State is set before owner.replan, so a pulse that re-enters during the call is rejected
        // by waitingForResult.
        pending = null
        attemptElapsed = SystemClock.elapsedRealtime()
        waitingForResult = true
        // Clearing lastNotice lets the same notice be shown again after this attempt.
        lastNotice = ""
        owner.replan(input)
    }

    fun finished(result: JSONObject) {
        waitingForResult = false
        // These statuses queue a retry, which is still subject to the 60 s throttle. Any other
        // status leaves pending unchanged.
        if (result.optString("status") in listOf("stale", "error", "superseded", "deferred")) pending = "retry"
    }

    fun replaced() {
        val stored = binding ?: return
        stored.put("navigationId", runtime.session.status().getString("id"))
        // commit writes synchronously, so the exception is thrown at once if the link could not be
        // saved.
        if (!preferences.edit().putString("binding", stored.toString()).commit()) {
            throw IllegalStateException("Kaitan rencana belum tersimpan.")
        }
    }

    private fun notice(status: String, message: String) {
        if (lastNotice == "$status:$message") return
        lastNotice = "$status:$message"
        // Publishes the notice to the runtime as a JSON string stamped with the current wall-clock
        // time.
        runtime.replan = JSONObject().put("status", status).put("message", message)
            .put("finishedAt", System.currentTimeMillis()).toString()
    }

    companion object {
        fun bind(context: Context, navigationId: String, planId: String?, completedDestinations: Int) {
            val preferences = context.getSharedPreferences("omox-live-navigation", Context.MODE_PRIVATE)
            // A null or blank planId stores null, which removes the link. Otherwise
            // completedDestinations must be in 0..5, and the plans archive and the plan record
            // must both exist, or bind throws.
            val value = if (planId.isNullOrBlank()) null else {
                require(completedDestinations in 0..5)
                val archive = JSONObject(DocumentStorage(context.filesDir, "plans.json").read()
                    ?: throw IllegalStateException("Rencana tidak tersedia."))
                val records = archive.getJSONArray("records")
                val plan = (0 until records.length()).map { records.getJSONObject(it) }
                    .firstOrNull { it.optString("id") == planId }
                    ?: throw IllegalStateException("Rencana tidak ditemukan.")
                JSONObject()
                    .put("navigationId", navigationId)
                    .put("planId", planId)
                    .put("completedDestinations", completedDestinations)
                    .put("planningRevision", plan.optString("planningRevision"))
                    .put("profileDocument", context.getSharedPreferences("omox-profile", Context.MODE_PRIVATE)
                        .getString("profile", null) ?: JSONObject.NULL)
                    .toString()
            }
            if (!preferences.edit().putString("binding", value).commit()) {
                throw IllegalStateException("Kaitan rencana belum tersimpan.")
            }
        }
    }
}
