package id.garrilor.omox

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 4 and 5: place search, routing and heights through OmoxRouting, and the saved plan. */
class RoutingTest : AppTest() {
    @Test
    fun searchesPlacesNearTheUser() {
        RouteProvider.install()
        open()
        val found = answer(js("OmoxRouting", "request", "search", """{"query":"stasiun","lat":-6.59,"lon":106.79}""") as String)
        assertTrue(found.getBoolean("ok"))
        val first = found.getJSONObject("data").getJSONArray("features").getJSONObject(0)
        assertEquals("Stasiun Bogor", first.getJSONObject("properties").getString("name"))
        val blank = answer(js("OmoxRouting", "request", "search", """{"query":" "}""") as String)
        assertFalse(blank.getBoolean("ok"))
        assertTrue(blank.getString("message").isNotBlank())
        assertEquals("", js("OmoxRouting", "request", "isochrone", "{}"))
    }

    @Test
    fun routesWithHeightsAndSavesThePlanAndItsForecast() {
        RouteProvider.install()
        open()
        val locations = """[{"lat":-6.1754,"lon":106.8272},{"lat":-6.1950,"lon":106.8230}]"""
        val route = answer(js("OmoxRouting", "request", "route",
            """{"locations":$locations,"costing":"motor_scooter","directions_options":{"language":"id-ID"}}""") as String)
        val leg = route.getJSONObject("data").getJSONObject("trip").getJSONArray("legs").getJSONObject(0)
        assertEquals(2.2, leg.getJSONObject("summary").getDouble("length"), 0.2)
        val heights = answer(js("OmoxRouting", "request", "elevation", """{"shape":$locations}""") as String)
        assertEquals(2, heights.getJSONObject("data").getJSONArray("height").length())

        val plan = JSONObject().put("activeId", "p1").put("records", JSONArray().put(JSONObject().put("id", "p1")))
        assertTrue(js("OmoxPlans", "compareAndWrite", null, plan.toString()) as Boolean)
        assertFalse(js("OmoxPlans", "compareAndWrite", null, plan.toString()) as Boolean)
        assertTrue(js("OmoxPredictions", "write", """{"planId":"p1","legs":[]}""") as Boolean)
        assertEquals(plan.toString(), js("OmoxPlans", "read"))
    }
}
