/*
 * Builds a route from JSON as points with cumulative metre distances along it, plus turn
 * instructions placed at those distances. A position fix is projected onto every segment inside a
 * distance window, giving a progress along the route and a lateral offset from it. match picks the
 * nearest projection in the window, while reacquire searches the whole route and returns null when
 * the best match lies behind a minimum or another distant stretch is about as close.
 */
package id.garrilor.omox

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONObject

internal class NavigationPath(route: JSONObject) {
    private val points: List<RoutePoint>
    private val distances: DoubleArray
    val total: Double
    val turns: List<RouteTurn>

    init {
        require(route.optString("status") == "ready") { "Rute belum siap." }
        val geometry = route.getJSONArray("geometry")
        // Two points are the least that form a segment.
        require(geometry.length() in 2..50_000)
        points = List(geometry.length()) {
            val point = geometry.getJSONObject(it)
            val lat = point.getDouble("lat")
            val lon = point.getDouble("lon")
            // Each point must be finite and inside a fixed coordinate box, or require throws.
            require(lat.isFinite() && lon.isFinite() && lat in -11.5..6.5 && lon in 94.0..142.0)
            RoutePoint(lat, lon)
        }
        // distances[i] is the length from the first point to point i, so distances[0] is 0 and
        // values never decrease.
        distances = DoubleArray(points.size)
        for (i in 1 until points.size) {
            val a = points[i - 1]
            val b = points[i]
            val dLat = Math.toRadians(b.lat - a.lat)
            val dLon = Math.toRadians(b.lon - a.lon)
            val h = sin(dLat / 2).pow(2) + cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2).pow(2)
            // Haversine distance; 12,742,000 m is the Earth's diameter.
            distances[i] = distances[i - 1] + 12_742_000.0 * atan2(sqrt(h), sqrt((1 - h).coerceAtLeast(0.0)))
        }
        total = distances.last()
        // Rejects a route whose points all coincide.
        require(total > 0.0)
        val maneuvers = route.optJSONArray("maneuvers") ?: JSONArray()
        turns = List(maneuvers.length()) {
            val maneuver = maneuvers.getJSONObject(it)
            val index = maneuver.getInt("begin_shape_index")
            require(index in points.indices)
            // Each turn keeps its maneuver position and its start point's distance; blank
            // instructions are dropped afterwards, so kept positions can have gaps.
            RouteTurn(it, distances[index], maneuver.optString("instruction").take(1_000))
        }
            .filter { it.instruction.isNotBlank() }
            .sortedBy { it.distance }
    }

    /**
     * Returns null when no segment projection falls inside the window.
     */
    fun match(fix: NavFix, minimum: Double, maximum: Double): RouteMatch? =
            matches(fix, minimum, maximum).minByOrNull { it.lateral }

    fun reacquire(fix: NavFix, minimum: Double): RouteMatch? {
        val candidates = matches(fix, 0.0, total)
                .filter { it.lateral <= 35.0 }
                .sortedBy { it.lateral }
        val best = candidates.firstOrNull() ?: return null
        // A best match behind minimum yields null; the next candidate is not tried.
        if (best.progress < minimum) return null
        // Ambiguous when another, distant part of the route is about as close.
        return best.takeUnless { match ->
            candidates.any { abs(it.progress - match.progress) > 100.0 && it.lateral <= match.lateral + max(15.0, fix.accuracyMeters) }
        }
    }

    private fun matches(fix: NavFix, minimum: Double, maximum: Double) = buildList {
        for (i in 1 until points.size) {
            // Skips segments lying wholly outside the window.
            if (distances[i] < minimum || distances[i - 1] > maximum) continue
            val a = points[i - 1]
            val b = points[i]
            val length = distances[i] - distances[i - 1]
            // Zero-length segments would divide by zero below.
            if (length <= 0.0) continue
            // Local planar projection; 111,195 m per degree of latitude.
            val scale = 111_195.0 * cos(Math.toRadians((a.lat + b.lat) / 2))
            val vx = (b.lon - a.lon) * scale
            val vy = (b.lat - a.lat) * 111_195.0
            val ux = (fix.lon - a.lon) * scale
            val uy = (fix.lat - a.lat) * 111_195.0
            // t clamps the projection to the segment: with vx=100, vy=0, ux=150, uy=20, t=1.5
            // becomes 1, progress is the segment end and lateral is hypot(50, 20), about 53.9 m.
            val t = ((ux * vx + uy * vy) / (vx * vx + vy * vy)).coerceIn(0.0, 1.0)
            val progress = distances[i - 1] + length * t
            // A segment crossing the window edge can project outside it, so the progress is
            // checked again.
            if (!(progress < minimum) && !(progress > maximum)) {
                add(RouteMatch(progress, hypot(ux - t * vx, uy - t * vy)))
            }
        }
    }
}
