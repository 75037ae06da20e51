/*
 * Feeds JourneyTrace fixes after an SOC observation and checks the travel snapshot built from
 * them.
 */
package id.garrilor.omox

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The travel evidence that a replan's departure SOC rests on. */
class JourneyTraceTest {
    private val trace = JourneyTrace()

    @Test
    fun countsDistanceAndOnlyTheClimbs() {
        trace.location(TraceFix(-6.2, 106.8, 10.0, 5.0, 1_000), 1_000)
        trace.observeSoc(0, 1_000, 2_000)
        // Steps of 0.0005° latitude are about 55.6 m each, so three make about 0.167 km; altitudes
        // 10, 20, 15, 25 climb only 10 + 10 = 20 m.
        for ((i, altitude) in listOf(20.0, 15.0, 25.0).withIndex()) {
            assertTrue(trace.location(TraceFix(-6.2 + (i + 1) * 0.0005, 106.8, altitude, 5.0, 2_000L + i * 5_000), 2_000L + i * 5_000))
        }
        val travel = trace.snapshot()
        assertTrue(travel.complete)
        assertEquals(20.0, travel.ascentMeters, 0.0)
        assertEquals(0.167, travel.distanceKm, 0.002)
    }

    @Test
    fun leavesTheEvidenceIncompleteOnOldOrTooFastFixes() {
        trace.location(TraceFix(-6.2, 106.8, 10.0, 5.0, 1_000), 1_000)
        trace.observeSoc(0, 1_000, 2_000)
        // A 0.01° jump, about 1.1 km in 10 s, is accepted yet leaves the snapshot incomplete and
        // with no distance.
        assertTrue(trace.location(TraceFix(-6.19, 106.8, 10.0, 5.0, 11_000), 11_000))
        assertFalse(trace.snapshot().complete)
        assertEquals(0.0, trace.snapshot().distanceKm, 0.0)

        trace.observeSoc(0, 1_000, 12_000)
        // A fix whose two times differ by 30001 ms is refused.
        assertFalse(trace.location(TraceFix(-6.19, 106.8, 10.0, 5.0, 12_000), 42_001))
        assertFalse(trace.snapshot().complete)
        trace.observeSoc(0, 31_001, 12_000)
        assertFalse(trace.snapshot().complete)
    }
}
