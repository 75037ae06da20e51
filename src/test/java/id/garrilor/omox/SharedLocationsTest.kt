package id.garrilor.omox

import android.Manifest
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** One platform request serves every subscriber, each at its own interval. */
class SharedLocationsTest : AppTest() {
    @Test
    fun requestsTheFastestIntervalAndThrottlesEachSubscriber() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val shared = SharedLocations.get(app)
        val fast = mutableListOf<Location>()
        val slow = mutableListOf<Location>()
        shared.subscribe("navigation", 2000, LocationListener { fast += it })
        shared.subscribe("trip", 5000, LocationListener { slow += it })
        val platform = shadowOf(app.getSystemService(LocationManager::class.java))
        assertEquals(listOf(2000L), platform.getLocationRequests(LocationManager.GPS_PROVIDER).map { it.intervalMillis })
        for (step in 0..3) {
            fix(-6.2 + step * 0.0001, 106.8)
            idle(2000)
        }
        assertEquals(4, fast.size)
        assertEquals(2, slow.size)
        shared.unsubscribe("navigation")
        assertEquals(listOf(5000L), platform.getLocationRequests(LocationManager.GPS_PROVIDER).map { it.intervalMillis })
        shared.unsubscribe("trip")
        assertEquals(0, shared.platformListenerCount())
    }
}
