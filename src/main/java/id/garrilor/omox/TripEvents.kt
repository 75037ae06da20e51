/*
 * Event log contract; deleteTrips throws unless an implementation overrides it.
 */
package id.garrilor.omox

interface TripEvents {
    fun read(): List<String>
    fun append(event: String)
    fun deleteTrips(ids: Set<String>): Unit = error("Deletion is unavailable")
}
