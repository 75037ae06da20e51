package id.garrilor.omox

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.os.Build
import android.os.Bundle
import android.os.IBinder

/**
 * Records the active trip's location fixes in the foreground. TripBridge has already changed the
 * trip's state before it starts or stops this service.
 */
class TripService : Service() {
  private lateinit var runtime: TripRuntime
  private lateinit var locations: SharedLocations
  @Volatile private var token: String? = null

  override fun onCreate() {
    super.onCreate()
    runtime = TripRuntime.get(this)
    locations = SharedLocations.get(this)
    instance = this
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // A start while recording is ignored, so one service instance records one trip at a time.
    if (token != null) return START_NOT_STICKY
    try {
      val fine =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
      val coarse =
        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
      if (!fine && !coarse) throw IllegalStateException("Izin lokasi belum diberikan.")
      getSystemService(NotificationManager::class.java).createNotificationChannel(
        NotificationChannel(CHANNEL_ID, "Perekaman trip", NotificationManager.IMPORTANCE_LOW))
      val open = PendingIntent.getActivity(
        this,
        0,
        Intent(this, MapActivity::class.java),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
      )
      val notification =
        Notification.Builder(this, CHANNEL_ID)
          .setSmallIcon(R.drawable.ic_launcher).setContentTitle("OMOX · Trip direkam")
          .setContentText("Lokasi trip sedang direkam. Ketuk untuk membuka OMOX.")
          .setContentIntent(open).setOngoing(true).build()
      // The service enters the foreground before the request is checked, like NavigationService.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        startForeground(31, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
      else startForeground(31, notification)
      val request = intent?.getStringExtra("request")
      // Only the pending runtime.startRequest may start recording; a missing or stale one stops.
      if (request == null || request != runtime.startRequest) {
        stopRecording()
        return START_NOT_STICKY
      }
      token = runtime.recorder.resume()
      runtime.startRequest = null
      runtime.locationStatus = "waiting"
      locations.subscribe("trip", 5000L, listener)
    } catch (error: Exception) {
      runtime.startRequest = null
      runtime.error = error.message ?: "Perekaman trip terputus."
      // The token is kept, so onDestroy marks a trip that was already resumed as interrupted.
      leave()
    }
    return START_NOT_STICKY
  }

  fun stopRecording() {
    token = null
    leave()
  }

  private fun leave() {
    locations.unsubscribe("trip")
    runtime.locationStatus = "idle"
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private val listener = object : LocationListener {
    override fun onLocationChanged(location: Location) {
      val owner = token ?: return
      val accepted = try {
        runtime.recorder.location(
          owner,
          location.latitude,
          location.longitude,
          if (location.hasAccuracy()) location.accuracy.toDouble() else Double.NaN,
          location.elapsedRealtimeNanos,
          location.time,
          location.isFromMockProvider,
        )
      } catch (error: Exception) {
        runtime.error = error.message ?: "Lokasi belum tersimpan."
        false
      }
      runtime.locationStatus = if (accepted) "recording" else "rejected"
    }

    override fun onProviderDisabled(provider: String) {
      if (token != null) runtime.locationStatus = "disabled"
    }

    override fun onProviderEnabled(provider: String) {}

    @Deprecated("Platform compatibility")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
  }

  override fun onDestroy() {
    // The system ended the service while it was still recording, so the trip reads interrupted.
    if (token != null) {
      token = null
      runtime.recorder.interrupt()
      locations.unsubscribe("trip")
      runtime.locationStatus = "idle"
    }
    if (instance == this) instance = null
    super.onDestroy()
  }

  companion object {
    private const val CHANNEL_ID = "trip"
    @Volatile var instance: TripService? = null
      private set
  }
}
