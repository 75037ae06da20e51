/*
 * Carries a completion flag, a distance in kilometres and an ascent in metres.
 */
package id.garrilor.omox

data class TravelEvidence(val complete: Boolean, val distanceKm: Double, val ascentMeters: Double)
