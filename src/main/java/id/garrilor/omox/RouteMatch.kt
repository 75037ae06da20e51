package id.garrilor.omox

/** A fix projected onto the route: progress along it and lateral distance, both in meters. */
internal data class RouteMatch(val progress: Double, val lateral: Double)
