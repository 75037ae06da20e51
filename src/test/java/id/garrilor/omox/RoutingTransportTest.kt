package id.garrilor.omox

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.CountDownLatch
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The provider rules that search, routing and replanning rest on. */
class RoutingTransportTest {
    private val opened = mutableListOf<String>()

    private fun provider(status: Int = 200, body: ByteArray = "{}".toByteArray(), retryAfter: String? = null) =
        { url: String ->
            opened += url
            object : HttpURLConnection(URL(url)) {
                override fun getResponseCode() = status
                override fun getHeaderField(name: String) = retryAfter.takeIf { name == "Retry-After" }
                override fun getInputStream() = ByteArrayInputStream(body)
                override fun getOutputStream() = ByteArrayOutputStream()
                override fun connect() {}
                override fun disconnect() {}
                override fun usingProxy() = false
            }
        }

    private fun RoutingTransport.answer(id: String): JSONObject {
        repeat(400) { take(id)?.let { return JSONObject(it) }; Thread.sleep(5) }
        throw AssertionError("no answer")
    }

    @Test
    fun pacesRequestsToTheProvider() {
        val waits = mutableListOf<Long>()
        val transport = RoutingTransport(provider(), { waits += it })
        transport.answer(transport.request("route", "{}"))
        transport.answer(transport.request("elevation", "{}"))
        assertTrue(waits.single() in 1..1100)
        assertEquals(listOf("https://valhalla1.openstreetmap.de/route", "https://valhalla1.openstreetmap.de/height"), opened)
    }

    @Test
    fun coolsDownForTheRetryAfterInSecondsOrAsADate() {
        val seconds = RoutingTransport(provider(429, retryAfter = "120"), {})
        assertEquals("Penyedia membatasi permintaan. Coba lagi setelah 120 detik.",
            seconds.answer(seconds.request("route", "{}")).getString("message"))
        assertEquals("Penyedia membatasi permintaan. Tunggu sebelum mencoba lagi.",
            seconds.answer(seconds.request("route", "{}")).getString("message"))
        assertEquals(1, opened.size)

        val date = ZonedDateTime.now().plusSeconds(91).format(DateTimeFormatter.RFC_1123_DATE_TIME)
        val dated = RoutingTransport(provider(429, retryAfter = date), {})
        val message = dated.answer(dated.request("route", "{}")).getString("message")
        assertTrue(message, Regex("setelah (89|90|91) detik").containsMatchIn(message))
    }

    @Test
    fun dropsAForgottenRequestBeforeItReachesTheProvider() {
        val waiting = CountDownLatch(1)
        val release = CountDownLatch(1)
        val transport = RoutingTransport(provider(), { waiting.countDown(); release.await() })
        transport.answer(transport.request("route", "{}"))
        val forgotten = transport.request("route", "{}")
        waiting.await()
        transport.forget(forgotten)
        release.countDown()
        transport.answer(transport.request("route", "{}"))
        assertNull(transport.take(forgotten))
        assertEquals(2, opened.size)
    }

    @Test
    fun refusesOversizeAnswersAndBadRequests() {
        val transport = RoutingTransport(provider(body = ByteArray(4_194_305) { ' '.code.toByte() }), {})
        assertEquals("Respons penyedia terlalu besar.", transport.answer(transport.request("route", "{}")).getString("message"))
        assertEquals("", transport.request("route", "x".repeat(100_001)))
        assertEquals("", transport.request("geocode", "{}"))
    }
}
