package id.garrilor.omox

import android.content.Intent
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Jobs 6 to 10 and the trip half of 15, through OmoxTrips and the TripService it starts. */
class TripTest : AppTest() {
    private fun status() = JSONObject(js("OmoxTrips", "status") as String)
    private fun command(action: String, payload: String = "{}") = assertTrue(js("OmoxTrips", "command", action, payload) as Boolean)
    private fun history() = org.json.JSONArray(js("OmoxTrips", "history") as String)

    /** Builds the service from the intent that OmoxTrips queued, as the system would. */
    private fun service(intent: Intent = shadowOf(app).nextStartedService) =
        Robolectric.buildService(TripService::class.java, intent).create().startCommand(0, 1).get()

    private fun endedTrip(): String {
        open()
        command("start", """{"soc":80,"profile":{"batteryKwh":2.9}}""")
        service()
        command("end")
        return status().getString("tripId")
    }

    @Test
    fun recordsFixesWhileTheTripIsActive() {
        open()
        command("start", """{"soc":80,"profile":{"batteryKwh":2.9,"reservePercent":15}}""")
        assertEquals("starting", status().getString("state"))
        val service = service()
        assertEquals("waiting", status().getString("locationStatus"))
        fix(-6.2, 106.8)
        idle(6000)
        fix(-6.2005, 106.8)
        assertEquals(2, status().getInt("locationCount"))
        assertEquals("recording", status().getString("locationStatus"))

        command("pause")
        assertEquals("paused", status().getString("state"))
        assertTrue(shadowOf(service).isStoppedBySelf)
        command("resume")
        service(Intent(app, TripService::class.java).putExtra("request", "stale"))
        idle(6000)
        fix(-6.201, 106.8)
        assertEquals(2, status().getInt("locationCount"))
        assertFalse(history().getJSONObject(0).getString("state") == "active")
    }

    @Test
    fun recordsAChargingSession() {
        open()
        command("start", """{"soc":40,"profile":{"batteryKwh":2.9}}""")
        service()
        command("charge-start", """{"soc":30,"powerWatts":2200,"name":"SPKLU Gambir"}""")
        command("resume")
        assertEquals("Akhiri sesi isi terlebih dahulu.", status().getString("error"))
        command("charge-end", """{"soc":80}""")
        val charge = history().getJSONObject(0).getJSONArray("charges").getJSONObject(0)
        assertEquals("SPKLU Gambir", charge.getString("name"))
        assertEquals(2200.0, charge.getDouble("powerWatts"), 0.0)
        assertEquals(80.0, charge.getDouble("endSoc"), 0.0)
        assertTrue(charge.getLong("durationMs") >= 0)
    }

    @Test
    fun exportsAnEndedTripThroughTheShareChooser() {
        val id = endedTrip()
        val answer = JSONObject(js("OmoxTrips", "exportSelected", "[\"$id\"]") as String)
        assertEquals("prepared", answer.getString("status"))
        val file = File(app.cacheDir, "trip-exports/" + answer.getString("filename"))
        assertEquals(id, JSONObject(file.readText()).getJSONArray("trips").getJSONObject(0).getString("id"))
        idle()
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = share.getParcelableExtra<android.net.Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("content://id.garrilor.omox.trip-files/trip-exports/${file.name}", uri.toString())
        assertTrue(share.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun deletesEndedTripsOnly() {
        val id = endedTrip()
        js("OmoxTrips", "exportSelected", "[\"$id\"]")
        val deleted = JSONObject(js("OmoxTrips", "deleteSelected", "[\"$id\"]") as String)
        assertEquals("deleted", deleted.getString("status"))
        assertEquals(0, history().length())
        val models = JSONObject(js("OmoxModels", "read") as String)
        assertEquals("unverified", models.getJSONObject("target").getString("status"))
        assertEquals(0, File(app.cacheDir, "trip-exports").listFiles()!!.size)

        command("start", """{"soc":80,"profile":{}}""")
        val active = JSONObject(js("OmoxTrips", "deleteSelected", "[\"${status().getString("tripId")}\"]") as String)
        assertEquals("error", active.getString("status"))
        assertEquals(1, history().length())
    }

    @Test
    fun storesCalibrationOnlyForTheCurrentHistory() {
        endedTrip()
        val revision = JSONObject(js("OmoxTrips", "calibrationSnapshot") as String).getString("revision")
        val report = JSONObject().put("historyRevision", revision).put("models", org.json.JSONArray()).toString()
        assertTrue(js("OmoxModels", "write", report) as Boolean)
        assertEquals(report, js("OmoxModels", "read"))
        command("start", """{"soc":70,"profile":{}}""")
        assertFalse(js("OmoxModels", "write", report) as Boolean)
    }

    @Test
    fun aTripLeftActiveReadsInterruptedAndResumes() {
        open()
        command("start", """{"soc":80,"profile":{}}""")
        service()
        assertEquals("active", status().getString("state"))
        freshProcess()
        open()
        assertEquals("interrupted", status().getString("state"))
        command("resume")
        service()
        assertEquals("active", status().getString("state"))
        assertNull(status().opt("error").takeIf { it != JSONObject.NULL })
    }
}
