/*
 * Accumulates distance and ascent from location fixes over a reading window that observeSoc opens
 * and resets, and reports whether that evidence is complete. Fixes are screened for age, accuracy
 * and coordinates, and accepted ones are chained by haversine distance. Gaps, jumps, rejected
 * fixes or missing altitude clear the complete flag.
 */
package id.garrilor.omox

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class JourneyTrace {
    private var last: TraceFix? = null
    private var distance = 0.0
    private var ascent = 0.0
    private var reading = false
    private var complete = false

    fun observeSoc(observedAt: Long, nowWall: Long, nowElapsed: Long) {
        reading = true
        distance = 0.0
        ascent = 0.0
        // Complete starts true only when the observation is at most 30 s old and the last fix at
        // most 5 s old.
        complete = nowWall - observedAt in 0..30_000 &&
                last?.let { nowElapsed - it.elapsed in 0..5_000 } == true
    }

    fun location(fix: TraceFix, receivedElapsed: Long): Boolean {
        if (receivedElapsed - fix.elapsed !in 0..30_000 || !fix.accuracy.isFinite() ||
                fix.accuracy !in 0.0..35.0 || !fix.lat.isFinite() || !fix.lon.isFinite() ||
                fix.lat !in -90.0..90.0 || fix.lon !in -180.0..180.0
        ) return reject()
        val previousFix = last
        // Out-of-order or repeated fixes are ignored without clearing complete.
        if (previousFix != null && fix.elapsed <= previousFix.elapsed) return false
        val previous = previousFix ?: run { last = fix; return true }
        if (!reading) { last = fix; return true }
        val seconds = (fix.elapsed - previous.elapsed) / 1_000.0
        val radius = 6_371_000.0
        val dLat = Math.toRadians(fix.lat - previous.lat)
        val dLon = Math.toRadians(fix.lon - previous.lon)
        val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(previous.lat)) *
                cos(Math.toRadians(fix.lat)) * sin(dLon / 2).pow(2)
        val step = 2 * radius * atan2(sqrt(a), sqrt(max(0.0, 1 - a)))
        // Implausible steps are dropped: a 2 s gap allows 100 m, and a 10 s gap allows 350 m.
        if (seconds > 30 || step > max(100.0, 35 * seconds)) {
            complete = false
        } else if (step > 0) {
            distance += step
            if (fix.altitude?.isFinite() == true && previous.altitude?.isFinite() == true) {
                ascent += max(0.0, fix.altitude - previous.altitude)
            } else complete = false
        }
        last = fix
        return true
    }

    /**
     * Distance is converted from metres to kilometres.
     */
    fun snapshot() = TravelEvidence(complete, distance / 1_000, ascent)

    private fun reject(): Boolean = false.also { complete = false }
}
