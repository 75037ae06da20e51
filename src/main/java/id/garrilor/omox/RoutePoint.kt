package id.garrilor.omox

/** One point of a route geometry, in degrees. */
internal data class RoutePoint(val lat: Double, val lon: Double)
