package id.garrilor.omox

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Jobs 2 and 3: the page's profile and charger catalogue. */
class StorageTest : AppTest() {
    @Test
    fun savesReloadsAndClearsTheProfile() {
        open()
        val profile = """{"name":"Motor","batteryKwh":2.9,"consumptionWhPerKm":35,"reservePercent":15}"""
        assertTrue(js("OmoxProfile", "write", profile) as Boolean)
        assertFalse(js("OmoxProfile", "write", "[1]") as Boolean)
        assertFalse(js("OmoxProfile", "write", "{bad") as Boolean)
        assertFalse(js("OmoxProfile", "write", """{"name":"${"x".repeat(8192)}"}""") as Boolean)
        open()
        assertEquals(profile, js("OmoxProfile", "read"))
        assertTrue(js("OmoxProfile", "clear") as Boolean)
        assertNull(js("OmoxProfile", "read"))
    }

    @Test
    fun keepsTheCatalogueAgainstStaleWrites() {
        open()
        val one = """{"chargers":[{"id":"a","name":"SPKLU Gambir","lat":-6.17,"lon":106.82,"powerWatts":2200}]}"""
        assertTrue(js("OmoxCatalogue", "compareAndWrite", null, one) as Boolean)
        assertFalse(js("OmoxCatalogue", "compareAndWrite", null, """{"chargers":[]}""") as Boolean)
        assertTrue(js("OmoxCatalogue", "compareAndWrite", one, """{"chargers":[]}""") as Boolean)
        assertEquals("""{"chargers":[]}""", js("OmoxCatalogue", "read"))
    }
}
