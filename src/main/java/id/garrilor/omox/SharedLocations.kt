/*
 * Shares one platform location request among many owners, each throttled to its own interval.
 * subscribe and unsubscribe change the owner map under one lock, then call updateRequest, which
 * registers the single listener on the worker thread at the smallest interval. Platform callbacks
 * run on that thread and go through deliver, which takes the same lock.
 */
package id.garrilor.omox

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.HandlerThread

/**
 * Single platform callback that fans out location updates to every
 * subscriber at its own interval.
 */
class SharedLocations private constructor(context: Context) {
    private val context = context.applicationContext
    private val manager: LocationManager =
        context.getSystemService(LocationManager::class.java)
    private val worker: HandlerThread = HandlerThread("omox-shared-location").apply { start() }
    private val subscribers = LinkedHashMap<String, Subscription>()
    private var requestedInterval: Long? = null
    private var requestedProvider: String? = null

    private val listener = object : LocationListener {
        override fun onLocationChanged(location: Location) = deliver { subscription ->
            val elapsed = location.elapsedRealtimeNanos
            // A last value of 0 means no fix has been delivered yet, so the first fix passes.
            // After that, a 2000 ms subscriber is skipped until 2,000,000,000 ns have passed since
            // its previous fix.
            if (subscription.last == 0L ||
                elapsed - subscription.last >= subscription.interval * 1_000_000) {
                subscription.last = elapsed
                // Each consumer gets its own copy, so changes one consumer makes don't reach the
                // others.
                subscription.listener.onLocationChanged(Location(location))
            }
        }

        @Deprecated("Platform compatibility")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}

        override fun onProviderEnabled(provider: String) = deliver {
            it.listener.onProviderEnabled(provider)
        }

        override fun onProviderDisabled(provider: String) = deliver {
            it.listener.onProviderDisabled(provider)
        }
    }

    @Synchronized
    private fun deliver(action: (Subscription) -> Unit) {
        // Iterating a copy lets a consumer unsubscribe from inside its callback without breaking
        // the loop.
        subscribers.values.toList().forEach(action)
    }

    @Synchronized
    fun subscribe(owner: String, intervalMillis: Long, consumer: LocationListener) {
        require(intervalMillis >= 1_000L)
        check(owner !in subscribers) { "Location owner already subscribed" }
        subscribers[owner] = Subscription(intervalMillis, consumer)
        // If registration fails, the new owner is removed and the request is rebuilt for the
        // others. Errors from that rebuild are ignored, so the original error is rethrown.
        try {
            updateRequest()
        } catch (error: Exception) {
            subscribers.remove(owner)
            try { updateRequest() } catch (ignored: Exception) {}
            throw error
        }
    }

    @Synchronized
    fun unsubscribe(owner: String) {
        subscribers.remove(owner)
        updateRequest()
    }

    private fun updateRequest() {
        val desired = subscribers.values.minOfOrNull { it.interval }
        val provider = if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            if (manager.allProviders.contains(LocationManager.GPS_PROVIDER)) {
                LocationManager.GPS_PROVIDER
            } else {
                LocationManager.NETWORK_PROVIDER
            }
        } else {
            LocationManager.NETWORK_PROVIDER
        }
        // Nothing is re-registered when the interval and provider are unchanged, for example when
        // a 5000 ms owner joins an existing 2000 ms one.
        if (desired == requestedInterval && (desired == null || provider == requestedProvider)) {
            return
        }
        manager.removeUpdates(listener)
        // Clearing these before requesting means a failed request leaves platformListenerCount at
        // 0.
        requestedInterval = null
        requestedProvider = null
        desired ?: return
        check(provider in manager.allProviders) { "Penyedia lokasi tidak tersedia." }
        // 5f is the minimum distance between updates, in metres.
        manager.requestLocationUpdates(
            provider, desired, 5f, listener, worker.looper)
        requestedInterval = desired
        requestedProvider = provider
    }

    @Synchronized
    fun subscriberCount(): Int = subscribers.size

    @Synchronized
    fun platformListenerCount(): Int = if (requestedInterval == null) 0 else 1

    private data class Subscription(
        val interval: Long,
        val listener: LocationListener,
        var last: Long = 0
    )

    companion object {
        @Volatile private var instance: SharedLocations? = null

        fun get(context: Context): SharedLocations =
            instance ?: synchronized(this) {
                instance ?: SharedLocations(context).also { instance = it }
            }
    }
}
