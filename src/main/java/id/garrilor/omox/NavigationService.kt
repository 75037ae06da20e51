/*
 * Runs location-driven navigation guidance as a foreground service. A start intent whose "request"
 * extra equals runtime.request resumes the session and gets a token, subscribes to shared location
 * updates every 2000 ms and starts a 5-second heartbeat on the main looper. Each fix goes to the
 * session under the token current when it arrived; the follow-up live-view and speech work runs on
 * the main thread only if that token is still current. Replans run in a ReplanWorker whose outcome
 * may swap the route and token through reroute and is summarised as JSON in runtime.replan.
 * Failures in the core path set runtime.error and lead to shutdown, which the closed flag limits
 * to one run.
 */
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
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class NavigationService : Service() {
  private lateinit var locations: SharedLocations
  private lateinit var runtime: NavigationRuntime
  private lateinit var speech: NavigationSpeech
  private lateinit var live: LiveNavigation
  private var replanWorker: ReplanWorker? = null
  /**
   * Session handle from resume or reroute; null means guidance is inactive, and each location fix
   * captures it so work tied to an older token can be skipped.
   */
  @Volatile private var token: String? = null
  private val main = Handler(Looper.getMainLooper())

  override fun onCreate() {
    super.onCreate()
    runtime = NavigationRuntime.get(this)
    locations = SharedLocations.get(this)
    instance = this
    live = LiveNavigation(this, this)
    // The first callback reports speech outcomes back to the session; the trailing one stores the
    // chosen voice in runtime.
    speech = NavigationSpeech(this, { id, outcome ->
      guarded { runtime.session.speechResult(id, outcome) }
    }) { runtime.voice = it }
    // Mute state is restored from the persisted session status.
    speech.muted = runtime.session.status().optBoolean("muted")
  }

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // End requests come from the notification action and are handled before the running check.
    if (intent?.action == ACTION_END) {
      end()
      return START_NOT_STICKY
    }
    // A start command while a token exists is ignored, so one service instance never resumes the
    // session twice.
    if (token != null) return START_NOT_STICKY
    guarded {
      val fine =
        checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
      val coarse =
        checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
      // Throwing inside guarded stores this message as runtime.error and posts shutdown.
      if (!fine && !coarse) throw IllegalStateException("Izin lokasi belum diberikan.")
      getSystemService(NotificationManager::class.java).createNotificationChannel(
        NotificationChannel(
          CHANNEL_ID,
          "Panduan navigasi",
          NotificationManager.IMPORTANCE_LOW,
        ))
      val openIntent = Intent(this, MapActivity::class.java)
      val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
      val open = PendingIntent.getActivity(this, 0, openIntent, flags)
      val end = PendingIntent.getService(
        this,
        32,
        Intent(this, NavigationService::class.java).setAction(ACTION_END),
        flags,
      )
      val notification =
        Notification.Builder(this, CHANNEL_ID)
          .setSmallIcon(R.drawable.ic_launcher).setContentTitle("OMOX · Navigasi aktif")
          .setContentText("Panduan mengikuti lokasi. Ketuk untuk status atau akhiri navigasi.")
          .setContentIntent(open)
          .addAction(Notification.Action.Builder(
            null,
            "Akhiri navigasi",
            end,
          ).build()).setOngoing(true).build()
      // From Android Q, a location foreground service has to declare its service type here.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        startForeground(32, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
      else startForeground(32, notification)
      val request = intent?.getStringExtra("request")
      // Only a start carrying the exact pending request may resume; a missing or different request
      // shuts the service down after it has already entered the foreground.
      if (request == null || request != runtime.request) {
        shutdown()
        return@guarded
      }
      token = runtime.session.resume(SystemClock.elapsedRealtime())
      // Clearing the request consumes it, so the same intent cannot resume the session again.
      runtime.request = null
      runtime.error = null
      locations.subscribe("navigation", 2000L, listener)
      // Coarse-only permission still runs, but leaves this warning in runtime.error.
      if (!fine) runtime.error = "Lokasi perkiraan: panduan suara menunggu izin lokasi presisi."
      main.post(heartbeat)
    }
    return START_NOT_STICKY
  }

  /**
   * Shutdown is posted rather than called inline, so it runs after the failing block has unwound.
   */
  private fun guarded(block: () -> Unit) {
    try {
      block()
    } catch (error: Exception) {
      runtime.error = error.message ?: "Navigasi terputus"
      main.post { shutdown() }
    }
  }

  private fun guide() {
    if (token == null || closed) return
    guarded {
      runtime.session.timeout(SystemClock.elapsedRealtime())
      val state = runtime.session.status().optString("location")
      // Prompts are spoken only while following or arrived; any other location state silences
      // speech.
      if (state == "following" || state == "arrived") {
        if (runtime.session.hasPrompt())
          // takePrompt is passed as a lambda so speech pulls the prompt, with the current clock,
          // when it is ready to speak.
          speech.speak { runtime.session.takePrompt(SystemClock.elapsedRealtime()) }
      } else speech.stop()
    }
  }

  /**
   * Live-view failures do not end navigation; they cancel any replan and publish an error status
   * instead.
   */
  private fun liveAction(block: () -> Unit) {
    try {
      block()
    } catch (error: Exception) {
      cancelReplan()
      runtime.replan = JSONObject()
        .put("status", "error")
        .put("message", "Perhitungan ulang terputus: ${error.message}")
        .toString()
    }
  }

  fun actualChanged() {
    if (!closed && token != null) liveAction { live.observe() }
  }

  fun cancelReplan() {
    replanWorker?.close()
    replanWorker = null
  }

  @Throws(JSONException::class)
  fun replan(input: JSONObject) {
    if (closed || token == null) throw IllegalStateException("Navigasi belum aktif.")
    // The route id is captured before the worker starts and later passed to reroute as the
    // expected id; a null result from the session leaves guidance unchanged.
    val active = runtime.session.status().getString("id")
    // Only one worker is kept; an earlier replan is closed before the new one starts.
    cancelReplan()
    runtime.replan = JSONObject()
      .put("status", "pending")
      .put("requestedAt", System.currentTimeMillis())
      .toString()
    // The string round-trip gives the worker its own copy, separate from the caller's object.
    val request = JSONObject(input.toString())
    replanWorker = ReplanWorker(this, request) { outcome ->
      replanWorker = null
      live.finished(outcome)
      var guidance = false
      var message = outcome.optString("message")
      // Only a "planned" outcome tries to adopt the first leg's route; a parse failure keeps the
      // old guidance and reports why in the message.
      if (outcome.optString("status") == "planned") try {
        val route =
          outcome.getJSONObject("plan").getJSONArray("legs")
            .getJSONObject(0)
            .getJSONObject("route")
        guidance = reroute(active, route)
      } catch (error: Exception) {
        message = "Rencana dihitung tetapi panduan belum diperbarui: ${error.message}"
      }
      runtime.replan = JSONObject()
        .put("status", outcome.optString("status"))
        .put("planId", input.optString("planId"))
        .put("changes", outcome.optJSONArray("changes") ?: JSONArray())
        .put("message", message)
        .put("departureSource", outcome.optJSONObject("departureSource") ?: JSONObject.NULL)
        .put("guidanceUpdated", guidance)
        .put("finishedAt", System.currentTimeMillis())
        .toString()
      replanNotice(outcome)
    }
  }

  private fun replanNotice(outcome: JSONObject) {
    // For example, "planned" with two changes notifies, "planned" with an empty changes array
    // returns here, and "stale" notifies with the outcome's own message.
    val changed = outcome.optJSONArray("changes")?.length()?.let { it > 0 } == true
    val failed = outcome.optString("status") in listOf("stale", "error", "no-plan", "needs-soc")
    if (!changed && !failed) return
    val message =
      when (outcome.optString("status")) {
        "no-plan" -> "Belum ada rencana yang memenuhi cadangan pilihan. Periksa SOC dan titik pengisian."
        "planned" -> "Rekomendasi charger, target isi atau kelayakan berubah. Ketuk untuk rincian."
        else -> outcome.optString("message", "Perhitungan ulang belum berhasil. Hasil lama belum diperbarui.")
      }
    val manager = getSystemService(NotificationManager::class.java)
    manager.createNotificationChannel(
      NotificationChannel(REPLAN_CHANNEL_ID, "Perubahan rencana perjalanan", NotificationManager.IMPORTANCE_DEFAULT))
    val flags = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    val open =
      PendingIntent.getActivity(this, 33, Intent(this, MapActivity::class.java), flags)
    // Id 33 is reused, so a newer replan notice replaces the previous one; shutdown cancels it.
    manager.notify(
      33,
      Notification.Builder(this, REPLAN_CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_launcher).setContentTitle("OMOX · Rencana perjalanan")
        .setContentText(message).setStyle(Notification.BigTextStyle().bigText(message))
        .setContentIntent(open).setAutoCancel(true).build(),
    )
  }

  @Throws(JSONException::class)
  fun reroute(expectedId: String, route: JSONObject): Boolean {
    if (closed || token == null) return false
    // A null result means the session refused the swap, so token, speech and live view stay as
    // they are.
    val next = runtime.session.reroute(expectedId, route, SystemClock.elapsedRealtime()) ?: return false
    // The new token makes fixes still queued under the old token fail the owner check in the
    // listener.
    token = next
    speech.stop()
    live.replaced()
    return true
  }

  fun mute(value: Boolean) {
    speech.muted = value
  }

  /**
   * A failure while ending is recorded, but finally still runs shutdown.
   */
  fun end() {
    try {
      runtime.session.end()
    } catch (error: Exception) {
      runtime.error = "Status selesai belum tersimpan: ${error.message}"
    } finally {
      shutdown()
    }
  }

  private var closed = false

  /**
   * Reached from end, guarded failures, a mismatched request and onDestroy; the closed flag makes
   * calls after the first return immediately.
   */
  private fun shutdown() {
    if (closed) return
    closed = true
    token = null
    runtime.request = null
    locations.unsubscribe("navigation")
    main.removeCallbacks(heartbeat)
    replanWorker?.close()
    replanWorker = null
    getSystemService(NotificationManager::class.java).cancel(33)
    speech.close()
    try {
      // Interrupt errors are recorded rather than thrown, so the service still leaves the
      // foreground and stops.
      runtime.session.interrupt()
    } catch (error: Exception) {
      runtime.error = "Status navigasi belum tersimpan: ${error.message}"
    }
    stopForeground(STOP_FOREGROUND_REMOVE)
    stopSelf()
  }

  private val listener = object : LocationListener {
    override fun onLocationChanged(location: Location) {
      // Fixes arriving before resume or after shutdown are dropped.
      val owner = token ?: return
      guarded {
        if (location.isFromMockProvider) runtime.session.markSynthetic()
        // Accuracy is only trusted with precise location permission; otherwise a coarse 1000 m is assumed.
        val precision =
          checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
            location.hasAccuracy()
        // Fix time is boot-relative milliseconds: for example, 5_250_000_000 ns becomes 5250 ms.
        val fix =
          NavFix(
            location.latitude,
            location.longitude,
            if (precision) location.accuracy.toDouble() else 1000.0,
            location.elapsedRealtimeNanos / 1_000_000,
          )
        runtime.session.location(owner, fix, SystemClock.elapsedRealtime())
        main.post {
          // The post can run after shutdown or reroute, and both change closed or token, so stale
          // work is skipped.
          if (!closed && token == owner) {
            liveAction { live.location(location) }
            guide()
          }
        }
      }
    }

    override fun onProviderDisabled(provider: String) {
      guarded {
        // A disabled provider marks the position uncertain; stopping speech is posted to the main
        // thread.
        runtime.session.uncertain()
        main.post { speech.stop() }
      }
    }
    override fun onProviderEnabled(provider: String) {}

    @Deprecated("Platform compatibility")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
  }

  private val heartbeat = object : Runnable {
    override fun run() {
      // With no token the runnable does not reschedule itself, which ends the loop.
      if (token == null) return
      guide()
      liveAction {
        live.observe()
        live.pulse()
      }
      // Reschedules every 5000 ms; shutdown removes any pending run.
      main.postDelayed(this, 5000)
    }
  }

  override fun onDestroy() {
    shutdown()
    // Instance is cleared only if it still points to this service, so a newer instance set in
    // onCreate is kept.
    if (instance == this) instance = null
    super.onDestroy()
  }

  companion object {
    private const val CHANNEL_ID = "navigation"
    private const val REPLAN_CHANNEL_ID = "replan"
    private const val ACTION_END = "end"
    /**
     * Set in onCreate so other code can reach the running service; only this class can assign it.
     */
    @Volatile var instance: NavigationService? = null
      private set
  }
}
