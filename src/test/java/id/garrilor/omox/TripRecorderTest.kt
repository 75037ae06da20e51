package id.garrilor.omox

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** The trip log's rules: states, location tokens, elapsed order and deletion by replay. */
class TripRecorderTest {
    private val log = object : TripEvents {
        val events = mutableListOf<String>()
        override fun read() = events.toList()
        override fun append(event: String) { events += event }
        override fun deleteTrips(ids: Set<String>) { events.removeAll { JSONObject(it).getString("tripId") in ids } }
    }
    private val recorder = TripRecorder(log)

    @Test
    fun refusesStateChangesInTheWrongState() {
        assertThrows(IllegalStateException::class.java) { recorder.pause() }
        recorder.start(JSONObject(), null, false)
        assertThrows(IllegalStateException::class.java) { recorder.start(JSONObject(), null, false) }
        recorder.beginCharge(40.0, 2200.0, "SPKLU")
        assertThrows(IllegalStateException::class.java) { recorder.resume() }
        assertThrows(IllegalStateException::class.java) { recorder.end() }
        recorder.finishCharge(80.0)
        recorder.resume()
        assertThrows(IllegalStateException::class.java) { recorder.nextLeg(null) }
        assertThrows(IllegalArgumentException::class.java) { recorder.observeSoc(101.0) }
    }

    @Test
    fun acceptsFixesOnlyFromTheCurrentTokenInElapsedOrder() {
        recorder.start(JSONObject(), null, false)
        val stale = recorder.resume()
        recorder.pause()
        val token = recorder.resume()
        assertFalse(recorder.location(stale, -6.2, 106.8, 5.0, 5_000, 0, false))
        assertTrue(recorder.location(token, -6.2, 106.8, 5.0, 5_000, 0, false))
        assertFalse(recorder.location(token, -6.2, 106.8, 5.0, 5_000, 0, false))
        assertFalse(recorder.location(token, -6.2, 106.8, Double.NaN, 6_000, 0, false))
        assertTrue(recorder.location(token, -6.2, 106.8, 5.0, 5_001, 0, false))

        val restarted = TripRecorder(log)
        assertEquals("interrupted", restarted.status().getString("state"))
        val resumed = restarted.resume()
        assertFalse(restarted.location(resumed, -6.2, 106.8, 5.0, 5_001, 0, false))
        assertTrue(restarted.location(resumed, -6.2, 106.8, 5.0, 5_002, 0, false))
    }

    @Test
    fun deletesTripsByReplayingTheRest() {
        val first = recorder.start(JSONObject().put("name", "a"), null, false).also { recorder.end() }
        val second = recorder.start(JSONObject().put("name", "b"), null, false)
        recorder.end()
        assertThrows(IllegalStateException::class.java) { recorder.deleteTrips(setOf(first)) { error("models") } }
        assertEquals(2, recorder.history().length())
        val revision = recorder.calibrationSnapshot().getString("revision")
        recorder.deleteTrips(setOf(first))
        assertEquals(listOf(second), List(recorder.history().length()) { recorder.history().getJSONObject(it).getString("id") })
        assertEquals(recorder.history().toString(), TripRecorder(log).history().toString())
        assertFalse(recorder.publishCalibration(revision) { true })
    }
}
