/*
 * Checks NavigationPath construction and reacquisition directly, then runs a NavigationSession
 * over an in-memory NavigationStorage with fixes placed by distance along a straight route.
 */
package id.garrilor.omox

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** Route validation and matching, and the prompts and reacquisition of a session on it. */
class NavigationPathTest {
    private fun route(vararg points: Pair<Double, Double>, status: String = "ready", turn: Int = 0) = JSONObject()
        .put("status", status)
        .put("geometry", JSONArray(points.map { JSONObject().put("lat", it.first).put("lon", it.second) }))
        .put("maneuvers", JSONArray().put(JSONObject().put("begin_shape_index", turn).put("instruction", "Belok kiri.")))

    private val start = -6.2 to 106.8
    private val north = -6.1982 to 106.8

    @Test
    fun refusesRoutesItCannotGuide() {
        // Each of these is refused: an error status, one point, a point far away, two identical
        // points, and a turn index past the last point.
        for (bad in listOf(route(start, north, status = "error"), route(start), route(start, 48.85 to 2.35),
                route(start, start), route(start, north, turn = 2))) {
            assertThrows(IllegalArgumentException::class.java) { NavigationPath(bad) }
        }
    }

    @Test
    fun reacquiresOnlyWhereTheRouteIsUnambiguous() {
        // Out 300 m north, then back south 20 m to the east: near the start both ways are about as close.
        val path = NavigationPath(route(start, -6.1973 to 106.8, -6.1973 to 106.80018, -6.2 to 106.80018))
        // A fix halfway between the legs is ambiguous; a fix 1 m east of the outgoing leg lies
        // 0.0005° north, about 55.6 m of progress.
        assertNull(path.reacquire(NavFix(-6.1995, 106.80009, 5.0, 0), 0.0))
        assertEquals(55.6, path.reacquire(NavFix(-6.1995, 106.80001, 5.0, 0), 0.0)!!.progress, 1.0)
        // Given 100.0 as the second argument, the same fix is no longer accepted.
        assertNull(path.reacquire(NavFix(-6.1995, 106.80001, 5.0, 0), 100.0))
    }

    private val storage = object : NavigationStorage {
        var route: String? = null
        var state: String? = null
        override fun route() = route
        override fun state() = state
        override fun start(route: String, state: String) { this.route = route; this.state = state }
        override fun update(state: String) { this.state = state }
    }
    private val session = NavigationSession(storage)
    private var token = ""

    private fun at(meters: Double, elapsed: Long): String {
        // Meters north become degrees at 111195 m per degree.
        session.location(token, NavFix(-6.2 + meters / 111_195.0, 106.8, 5.0, elapsed), elapsed)
        return session.status().getString("location")
    }

    private fun guide() {
        // Eleven points 0.00018° apart make about 200 m, with the turn at index 5, about 100 m in.
        val points = (0..10).map { -6.2 + it * 0.00018 to 106.8 }.toTypedArray()
        session.start(route(*points, turn = 5), false)
        token = session.resume(0)
    }

    @Test
    fun needsTwoAgreeingFixesToReacquireAfterAGap() {
        guide()
        assertEquals("following", at(0.0, 1_000))
        // A 39 s gap makes the location uncertain; two fixes 1 s and 5 m apart restore following,
        // and another 38 s gap loses it again.
        assertEquals("uncertain", at(20.0, 40_000))
        assertEquals("uncertain", at(150.0, 41_000))
        assertEquals("following", at(155.0, 42_000))
        assertEquals("uncertain", at(180.0, 80_000))
    }

    @Test
    fun claimsEachPromptPhaseOnce() {
        guide()
        at(0.0, 1_000)
        assertEquals("advance", session.takePrompt(1_000)!!.phase)
        assertNull(session.takePrompt(1_000))
        at(10.0, 2_000)
        assertFalse(session.hasPrompt())
        at(80.0, 4_000)
        // The near prompt is refused when claimed 5001 ms after the fix at 80 m, and given when
        // claimed at the fix's own time.
        assertNull(session.takePrompt(9_001))
        assertEquals("near", session.takePrompt(4_000)!!.phase)
        assertEquals("claimed", session.status().getJSONObject("speech").getString("${session.status().getString("id")}:0:near"))
    }
}
