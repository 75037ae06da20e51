/*
 * Holds one position sample with an optional altitude, an accuracy and an elapsed time.
 */
package id.garrilor.omox

data class TraceFix(
    val lat: Double,
    val lon: Double,
    val altitude: Double?,
    val accuracy: Double,
    val elapsed: Long
)
