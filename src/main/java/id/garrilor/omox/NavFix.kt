/*
 * Holds one position fix with accuracy and elapsed time.
 */
package id.garrilor.omox

data class NavFix(val lat: Double, val lon: Double, val accuracyMeters: Double, val elapsedMillis: Long)
