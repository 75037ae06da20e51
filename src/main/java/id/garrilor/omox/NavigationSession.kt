/*
 * Runs one navigation session: a JSON state object persisted through NavigationStorage, plus a
 * NavigationPath that position fixes are matched against. start or reroute installs a route, and
 * resume activates it and hands out a generation token. location accepts fixes carrying that token
 * and updates progress, off-route status, the current instruction and a pending spoken prompt.
 * takePrompt claims that prompt in the "speech" map, and speechResult records how it played. Every
 * method is synchronized, and each state change is written to storage before it replaces the
 * in-memory copy.
 */
package id.garrilor.omox

import org.json.JSONException
import org.json.JSONObject
import java.util.UUID
import kotlin.math.abs
import kotlin.math.hypot
import kotlin.math.max

internal class NavigationSession(
    private val storage: NavigationStorage,
) {
    private var path: NavigationPath?
    private var state: JSONObject
    /**
     * Generation handed out by resume or reroute; location drops fixes tagged with any other
     * value, and interrupt and end clear it.
     */
    private var token: String? = null
    private var resumedAt = 0L
    /**
     * -1 means no fix has been accepted since the last resume or reroute; location and takePrompt
     * test for this.
     */
    private var lastFix = -1L
    private var pending: NavPrompt? = null
    /**
     * Two bad matches in a row mark the session off-route; clearing off-route then needs two good
     * matches.
     */
    private var badMatches = 0
    private var goodMatches = 0
    private var reacquiring = false
    /**
     * Progress and elapsed time of the last reacquired match, compared against the next one.
     */
    private var reacquireAt: Pair<Double, Long>? = null

    init {
        path = storage.route()?.let { NavigationPath(JSONObject(it)) }
        state = storage.state()?.let(::JSONObject) ?: JSONObject().put("state", "idle")
        // A non-idle state with no stored route cannot be matched against, so loading fails.
        if (path == null && state.getString("state") != "idle") {
            throw IllegalStateException("Rute navigasi tersimpan hilang.")
        }
        // A session that was active when the process died can't trust its last position.
        if (state.optString("state") == "active") {
            save { put("state", "interrupted").put("location", "uncertain") }
        }
    }

    /**
     * Edits a copy and persists it first, so if storage.update throws, the in-memory state is left
     * unchanged.
     */
    private fun save(change: JSONObject.() -> Unit) {
        val next = JSONObject(state.toString()).apply(change)
        storage.update(next.toString())
        state = next
    }

    @Synchronized
    @Throws(JSONException::class)
    fun start(route: JSONObject, synthetic: Boolean) {
        // Only idle or ended sessions can start; the muted flag carries over to the new state.
        if (!listOf("idle", "ended").contains(state.getString("state"))) {
            throw IllegalStateException("Akhiri navigasi sebelumnya.")
        }
        val validated = NavigationPath(route)
        val next = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("state", "paused")
            .put("location", "waiting")
            .put("progressMeters", 0.0)
            .put("totalMeters", validated.total)
            .put("synthetic", synthetic)
            .put("muted", state.optBoolean("muted"))
            .put("speech", JSONObject())
            .put("instruction", JSONObject.NULL)
        storage.start(route.toString(), next.toString())
        path = validated
        state = next
    }

    @Synchronized
    @Throws(JSONException::class)
    fun reroute(expectedId: String, route: JSONObject, nowElapsed: Long): String? {
        // Returns null when the session is no longer active or the id has changed, so an outdated
        // reroute request is ignored.
        if (state.optString("state") != "active" || state.optString("id") != expectedId) {
            return null
        }
        val validated = NavigationPath(route)
        val next = JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("state", "active")
            .put("location", "waiting")
            .put("progressMeters", 0.0)
            .put("totalMeters", validated.total)
            .put("synthetic", state.optBoolean("synthetic"))
            .put("muted", state.optBoolean("muted"))
            .put("speech", JSONObject())
            .put("instruction", JSONObject.NULL)
        storage.start(route.toString(), next.toString())
        path = validated
        state = next
        // The new route starts active right away, so all per-fix tracking is reset and a fresh
        // token replaces the old one.
        resumedAt = nowElapsed
        lastFix = -1
        pending = null
        badMatches = 0
        goodMatches = 0
        reacquiring = false
        reacquireAt = null
        token = UUID.randomUUID().toString()
        return token
    }

    @Synchronized
    fun resume(nowElapsed: Long): String {
        if (!listOf("paused", "interrupted").contains(state.getString("state"))) {
            throw IllegalStateException("Navigasi belum siap dilanjutkan.")
        }
        save { put("state", "active").put("location", "waiting").put("instruction", JSONObject.NULL) }
        resumedAt = nowElapsed
        lastFix = -1
        pending = null
        badMatches = 0
        goodMatches = 0
        // If a position was stored before, the first fixes after resuming must confirm themselves
        // through reacquisition.
        reacquiring = state.has("lat")
        reacquireAt = null
        token = UUID.randomUUID().toString()
        return token!!
    }

    @Synchronized
    fun location(generation: String, fix: NavFix, receivedElapsed: Long) {
        if (generation != token || state.getString("state") != "active") return
        // Ignore fixes that are stale, out of order or from before the resume.
        if (
            fix.elapsedMillis < resumedAt ||
            fix.elapsedMillis <= lastFix ||
            receivedElapsed < fix.elapsedMillis ||
            receivedElapsed - fix.elapsedMillis > 30_000
        ) return
        // An unusable fix makes the position uncertain.
        if (
            !fix.lat.isFinite() ||
            !fix.lon.isFinite() ||
            fix.lat !in -90.0..90.0 ||
            fix.lon !in -180.0..180.0 ||
            !fix.accuracyMeters.isFinite() ||
            fix.accuracyMeters !in 0.0..35.0
        ) {
            goodMatches = 0
            uncertain()
            return
        }
        val previous = state.getDouble("progressMeters")
        // Search window ahead of the last progress. With 10 m accuracy and 4 s since the last fix
        // it is 20 + 140 = 160 m, clamped to 100..500; the first fix gets 500 m.
        val span = if (lastFix < 0) 500.0 else
            minOf(500.0, maxOf(100.0, fix.accuracyMeters * 2 + (fix.elapsedMillis - lastFix) / 1000.0 * 35))
        var match = path!!.match(fix, max(0.0, previous - 30), minOf(path!!.total, previous + span))
        // A gap also drops the reference of an earlier reacquisition, so two fixes must agree again.
        if (lastFix >= 0 && fix.elapsedMillis - lastFix > 30_000) { reacquiring = true; reacquireAt = null }
        if (lastFix < 0 && (match == null || match.lateral > 45)) reacquiring = true
        if (reacquiring) {
            // Two consecutive reacquired positions must agree before progress is trusted again.
            match = path!!.reacquire(fix, max(0.0, previous - 30))
            // Allowed jump is 35 m/s since the previous reacquired fix, but never below 50 m.
            // Consistency also requires a previous reference, so the first reacquired fix never
            // passes.
            val bound = max(50.0, (fix.elapsedMillis - (reacquireAt?.second ?: 0L)) / 1000.0 * 35)
            val consistent = match != null && reacquireAt != null &&
                abs(match.progress - reacquireAt!!.first) <= bound
            // Stored whether or not the check passed, so the next fix is compared against this
            // one.
            reacquireAt = match?.let { it.progress to fix.elapsedMillis }
            if (!consistent) {
                lastFix = fix.elapsedMillis
                pending = null
                // Lateral distance to the whole remaining route decides whether this counts as a
                // bad match.
                val nearest = path!!.match(fix, max(0.0, previous - 30), path!!.total)
                badMatches = if (nearest == null || nearest.lateral > 45) badMatches + 1 else 0
                save {
                    // Once off-route is set it stays set here; only a successful match clears it.
                    val off = optBoolean("offRoute") || badMatches >= 2
                    put("location", if (off) "off-route" else "uncertain")
                        .put("offRoute", off)
                        .put("instruction", JSONObject.NULL)
                }
                return
            }
            reacquiring = false
            // Added to the increment below, this gives 2, so a confirmed reacquisition clears
            // off-route at once.
            goodMatches = 1
        }
        lastFix = fix.elapsedMillis
        pending = null
        if (match == null || match.lateral > 45) {
            badMatches += 1
            goodMatches = 0
            reacquiring = true
            reacquireAt = null
            save {
                val off = optBoolean("offRoute") || badMatches >= 2
                put("offRoute", off)
                    .put("location", if (off) "off-route" else "uncertain")
                    .put("instruction", JSONObject.NULL)
            }
            return
        }
        badMatches = 0
        goodMatches += 1
        if (state.optBoolean("offRoute") && goodMatches < 2) {
            save { put("location", "off-route").put("instruction", JSONObject.NULL) }
            return
        }
        // Progress never moves backwards, even if the match lies slightly behind.
        val progress = maxOf(previous, match.progress)
        // A turn up to 15 m behind still counts as the next one, so it is not skipped just as it
        // is reached.
        val next = path!!.turns.firstOrNull { it.distance >= progress - 15 }
        val turnDistance = next?.distance ?: path!!.total
        val ahead = max(0.0, turnDistance - progress)
        // Example: total 1000 m, progress 990 m, lateral 20 m gives hypot(10, 20) ≈ 22.4 ≤ 25,
        // which counts as arrived.
        val arrived = path!!.total - progress <= 20 &&
            hypot(path!!.total - progress, match.lateral) <= 25
        save {
            put("offRoute", false).put("progressMeters", progress)
                .put("location", if (arrived) "arrived" else "following")
                .put("instruction", next?.instruction ?: JSONObject.NULL)
                .put("distanceToTurnMeters", ahead).put("lat", fix.lat)
                .put("lon", fix.lon).put("lastFixElapsed", fix.elapsedMillis)
        }
        if (next != null && ahead <= 150) {
            // Within 150 m the prompt is "advance"; within 30 m it is "near".
            val phase = if (ahead <= 30) "near" else "advance"
            // Each turn is announced at most once per phase.
            val promptId = "${state.getString("id")}:${next.index}:$phase"
            if (!state.getJSONObject("speech").has(promptId)) {
                pending = NavPrompt(promptId, next.instruction, ahead, phase)
            }
        }
    }

    @Synchronized
    fun hasPrompt(): Boolean =
        pending != null && state.optString("state") == "active"

    @Synchronized
    fun takePrompt(nowElapsed: Long? = null): NavPrompt? {
        // When a time is given, a last fix older than 5 s blocks the prompt but leaves it pending.
        if (nowElapsed != null && (lastFix < 0 || nowElapsed - lastFix > 5_000)) return null
        if (state.getString("state") != "active" ||
            !listOf("following", "arrived").contains(state.optString("location"))
        ) return null
        val prompt = pending ?: return null
        // Recording the id stops location from queuing the same turn and phase again.
        save { getJSONObject("speech").put(prompt.id, "claimed") }
        pending = null
        return prompt
    }

    @Synchronized
    fun speechResult(id: String, outcome: String) {
        // Any other outcome throws IllegalArgumentException.
        require(outcome in listOf("completed", "interrupted", "unavailable"))
        val speech = state.optJSONObject("speech") ?: return
        // Only prompts that were claimed through takePrompt get an outcome.
        if (!speech.has(id)) return
        save { getJSONObject("speech").put(id, outcome) }
    }

    @Synchronized
    fun uncertain() {
        pending = null
        if (state.optString("state") == "active" && state.optString("location") != "uncertain") {
            save { put("location", "uncertain").put("instruction", JSONObject.NULL) }
        }
    }

    @Synchronized
    fun timeout(nowElapsed: Long) {
        // Called with no fix since resume, or 30 s of silence, this marks the position uncertain.
        if (lastFix < 0 || nowElapsed - lastFix > 30_000) uncertain()
    }

    @Synchronized
    fun interrupt() {
        // Clearing the token makes any fixes still in flight be ignored.
        token = null
        pending = null
        if (state.optString("state") == "active") {
            save {
                put("state", "interrupted").put("location", "uncertain")
                    .put("instruction", JSONObject.NULL)
            }
        }
    }

    @Synchronized
    fun end() {
        // Ends from any state, so a later start is allowed.
        save { put("state", "ended").put("instruction", JSONObject.NULL) }
        token = null
        pending = null
    }

    @Synchronized
    fun setMuted(value: Boolean) = save { put("muted", value) }

    @Synchronized
    fun route(): String? = storage.route()

    @Synchronized
    fun markSynthetic() {
        if (!state.optBoolean("synthetic")) save { put("synthetic", true) }
    }

    /**
     * Returns a copy so callers cannot change the session state.
     */
    @Synchronized
    fun status(): JSONObject = JSONObject(state.toString())
}
