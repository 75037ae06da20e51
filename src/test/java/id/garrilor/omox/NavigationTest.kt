/*
 * Runs navigation end to end through the OmoxNavigation bridge. Each test opens the activity,
 * sends commands as JSON, builds NavigationService from the intent that the start queued, feeds
 * fixes through the platform and reads the state back from status. Replans finish on another
 * thread, so their outcome is polled from status until it leaves pending.
 */
package id.garrilor.omox

import android.app.NotificationManager
import android.content.Intent
import android.provider.Settings
import android.speech.tts.TextToSpeech
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/** Jobs 11 to 15 through OmoxNavigation and the NavigationService it starts. */
class NavigationTest : AppTest() {
    private fun status() = JSONObject(js("OmoxNavigation", "status") as String)
    /**
     * Every command must be accepted by the bridge, or the test fails at that point.
     */
    private fun command(action: String, payload: Any = "{}") =
        assertTrue(js("OmoxNavigation", "command", action, payload.toString()) as Boolean)

    /** Starts navigation as the page does and builds the service from the intent it queued. */
    private fun navigate(start: JSONObject = JSONObject().put("route", route())): NavigationService {
        command("start", start)
        // The service is built from the intent the bridge queued rather than from a new one.
        return Robolectric.buildService(NavigationService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1).get()
    }

    @Test
    fun followsTheRouteUntilArrivalAndEndsFromTheNotification() {
        open()
        val service = navigate()
        assertEquals("active", status().getString("state"))
        fix(-6.2, 106.8)
        assertEquals("following", status().getString("location"))
        assertEquals("Belok kiri.", status().getString("instruction"))
        // The turn sits at shape index 5 of the 200 m route, so a fix at the start is 100 m from
        // it.
        assertEquals(100.0, status().getDouble("distanceToTurnMeters"), 1.0)
        idle(2000)
        // 0.0009° is about 100 m, 0.00135° about 150 m, and 0.0018° is the route's end, so these
        // fixes step toward arrival.
        for (lat in listOf(-6.2009, -6.19865, -6.1982)) {
            fix(lat, 106.8)
            idle(2000)
        }
        assertEquals("arrived", status().getString("location"))
        // 0.003° east is about 330 m from the end; the second such fix makes the location
        // off-route.
        fix(-6.1982, 106.803)
        idle(2000)
        fix(-6.1982, 106.8031)
        assertEquals("off-route", status().getString("location"))

        // The first action of the foreground notification ends navigation when its intent is
        // delivered back to the service.
        val end = shadowOf(service).lastForegroundNotification.actions[0].actionIntent
        service.onStartCommand(shadowOf(end).savedIntent, 0, 2)
        assertEquals("ended", status().getString("state"))
    }

    @Test
    fun speaksEachPromptOnceUnlessMuted() {
        // Registering the id-ID locale lets setLanguage succeed once onInit is fired by hand.
        ShadowTextToSpeech.addLanguageAvailability(Locale("id", "ID"))
        open()
        navigate()
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        idle()
        assertEquals("ready", status().getString("voice"))
        fix(-6.2, 106.8)
        assertEquals(listOf("Dalam 100 meter, Belok kiri."), engine.spokenTextList)
        val speech = status().getJSONObject("speech")
        assertEquals("completed", speech.getString(speech.keys().next()))
        idle(2000)
        // About 20 m on, the same advance prompt is not spoken again.
        fix(-6.20018, 106.8)
        assertEquals(1, engine.spokenTextList.size)

        command("mute", """{"muted":true}""")
        idle(2000)
        // About 80 m in, where the near phase comes, nothing is spoken while muted.
        fix(-6.19928, 106.8)
        assertEquals(1, engine.spokenTextList.size)
        assertEquals("muted", status().getString("voice"))
    }

    @Test
    fun opensThePermissionSettings() {
        open()
        command("settings")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:id.garrilor.omox", settings.dataString)
    }

    private fun replan(soc: Double): JSONObject {
        val position = JSONObject().put("lat", -6.2).put("lon", 106.8).put("accuracyMeters", 5).put("observedAt", "2026-12-17T00:00:00Z")
        command("replan", JSONObject().put("planId", "p1").put("reason", "manual").put("completedDestinations", 0)
            .put("observation", JSONObject().put("id", "o$soc").put("soc", soc).put("observedAt", "2026-12-17T00:00:00Z").put("position", position))
            .put("travelSinceObservation", JSONObject().put("complete", true).put("distanceKm", 0).put("ascentMeters", 0)))
        return JSONObject(replanned())
    }

    private fun plans(active: String) = JSONObject().put("activeId", active).put("records", JSONArray().put(JSONObject()
        .put("id", "p1").put("planningRevision", "r1").put("createdAt", "2026-12-17T00:00:00Z")
        .put("departure", JSONObject().put("lat", -6.2).put("lon", 106.8))
        .put("destinations", JSONArray().put(JSONObject().put("name", "Ujung jalan").put("lat", -6.1982).put("lon", 106.8)))
        .put("legs", JSONArray().put(JSONObject().put("route", route()))))).toString()

    @Test
    fun replansTheBoundPlanFromTheLatestReading() {
        RouteProvider.install()
        open()
        // A 2.9 kWh battery at 35 Wh/km makes each kilometre cost about 1.21 SOC points.
        js("OmoxProfile", "write", """{"name":"Motor","batteryKwh":2.9,"consumptionWhPerKm":35,"reservePercent":15}""")
        js("OmoxPlans", "write", plans("p1"))
        // An earlier arrival of 50 on leg 0 is far more than 5 points from a replan departing at
        // 80, so a change is reported.
        js("OmoxPredictions", "write", """{"planId":"p1","legs":[{"planId":"p1","legIndex":0,"arrivalSoc":50,"feasible":true}]}""")
        navigate(JSONObject().put("route", route()).put("planId", "p1").put("completedDestinations", 0))

        val planned = replan(80.0)
        assertEquals("planned", planned.getString("status"))
        assertTrue(planned.getBoolean("guidanceUpdated"))
        assertEquals(0, planned.getJSONArray("changes").getJSONObject(0).getInt("legIndex"))
        val guided = js("OmoxNavigation", "route") as String
        assertNotEquals(route().toString(), guided)
        assertTrue(guided.contains("Berangkat menuju tujuan."))

        // 15.1 sits 0.1 above the 15 reserve, so any leg longer than 0.1 × 29 / 35, about 0.083
        // km, arrives below it.
        assertEquals("no-plan", replan(15.1).getString("status"))
        assertNotNull(shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(33))
        // Making p2 active leaves p1, the plan navigation is bound to, superseded.
        js("OmoxPlans", "write", plans("p2"))
        assertEquals("superseded", replan(80.0).getString("status"))
    }

    @Test
    fun liveNavigationReplansOncePerReadingAndRetriesAfterAMinute() {
        open()
        // With no consumption in the profile, the test expects every replan to end in error.
        js("OmoxProfile", "write", """{"batteryKwh":2.9,"reservePercent":15}""")
        js("OmoxPlans", "write", plans("p1"))
        navigate(JSONObject().put("route", route()).put("planId", "p1").put("completedDestinations", 0))
        fix(-6.2, 106.8)
        js("OmoxTrips", "command", "start", """{"soc":80,"profile":{}}""")
        val failed = replanned()
        assertEquals("error", JSONObject(failed).getString("status"))
        NavigationService.instance!!.actualChanged()
        // Two fixes at 20 s steps keep returning the same failed outcome; only after a third step,
        // a minute after the failure, does a new attempt run.
        for (step in 1..2) {
            idle(20_000)
            fix(-6.2 + step * 0.0001, 106.8)
            assertEquals(failed, replanned())
        }
        idle(20_000)
        fix(-6.2003, 106.8)
        val retried = replanned()
        assertNotEquals(failed, retried)
        assertEquals("error", JSONObject(retried).getString("status"))
    }

    private fun replanned(): String {
        // Up to 400 rounds of 25 ms, about 10 s, for the worker thread to post an outcome.
        repeat(400) {
            idle()
            status().optJSONObject("replan")?.takeIf { it.getString("status") != "pending" }?.let { return it.toString() }
            Thread.sleep(25)
        }
        throw AssertionError("no replan outcome")
    }

    @Test
    fun aNavigationLeftActiveReadsInterruptedAndResumes() {
        open()
        navigate()
        // Clearing the singletons while navigation is active acts as a process restart; the
        // reopened app reads interrupted until resume starts the service again.
        freshProcess()
        open()
        assertEquals("interrupted", status().getString("state"))
        command("resume")
        Robolectric.buildService(NavigationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        assertEquals("active", status().getString("state"))
    }
}
