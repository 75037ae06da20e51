/*
 * Bridges a web page's JavaScript to three HTTP services: search, route and elevation. request
 * checks the call, queues it on one worker thread and returns an id at once. The worker waits out
 * any rate limit and performs the HTTP call. It stores a JSON result under that id, which the page
 * later collects with take or drops with forget. The page thread and the worker share the pending
 * set, the responses map and the active connection, and close shuts all of them down.
 */
package id.garrilor.omox

import android.webkit.JavascriptInterface
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import org.json.JSONObject

class RoutingTransport(
    private val openConnection: (String) -> HttpURLConnection = { URL(it).openConnection() as HttpURLConnection },
    private val sleep: (Long) -> Unit = Thread::sleep,
) {
    // A single worker runs jobs one at a time in queue order, so the non-volatile nextAllowed and
    // cooldownUntil are only read and written on that thread.
    private val executor = Executors.newSingleThreadExecutor()
    private val responses = ConcurrentHashMap<String, String>()
    // Holds ids that have been issued but not yet taken or forgotten. It caps outstanding work at
    // 8, and the worker rechecks it as a cancellation flag.
    private val pending = ConcurrentHashMap.newKeySet<String>()
    private val sequence = AtomicLong()
    private data class ActiveRequest(val id: String, val connection: HttpURLConnection)
    // Set by the worker and read by forget and close on other threads, so they can disconnect a
    // call that is in flight.
    @Volatile private var active: ActiveRequest? = null
    @Volatile private var closed = false
    private var nextAllowed = 0L
    private var cooldownUntil = 0L
    // Uses a monotonic clock, so changes to the wall clock cannot shorten or stretch the wait
    // between calls.
    private fun elapsedRealtime(): Long = System.nanoTime() / 1_000_000

    @JavascriptInterface
    fun request(operation: String, payload: String): String {
        // An empty string means the call was refused; otherwise the caller gets a numeric id.
        if (closed || payload.length > 100_000 || operation !in listOf("search", "route", "elevation")) return ""
        if (pending.size >= 8) return ""
        val id = sequence.incrementAndGet().toString()
        pending += id
        executor.execute {
            try {
                if (id !in pending) return@execute
                // After a 429 reply, later jobs fail here without contacting the server until the
                // cooldown ends.
                if (elapsedRealtime() < cooldownUntil) throw IOException("Penyedia membatasi permintaan. Tunggu sebelum mencoba lagi.")
                // Jeda minimal antarpermintaan ke penyedia.
                val waitMs = nextAllowed - elapsedRealtime()
                if (waitMs > 0) sleep(waitMs)
                if (closed || id !in pending) return@execute
                // For example, a call starting at 5000 ms sets the next earliest start to 6100 ms.
                nextAllowed = elapsedRealtime() + 1_100
                val body = JSONObject(payload)
                val endpoint = when (operation) {
                    "search" -> {
                        val query = body.getString("query")
                        // A blank or overlong query throws IllegalArgumentException, which is
                        // reported as an unreadable response.
                        require(query.isNotBlank() && query.length <= 200)
                        val base = "https://photon.komoot.io/api/?countrycode=ID&limit=5&q=${URLEncoder.encode(query, "UTF-8")}"
                        if (body.has("lat") && body.has("lon")) "$base&lat=${body.getDouble("lat")}&lon=${body.getDouble("lon")}" else base
                    }
                    "route" -> "https://valhalla1.openstreetmap.de/route"
                    else -> "https://valhalla1.openstreetmap.de/height"
                }
                // active is set before the pending check, so a forget that races with this line
                // can still disconnect the new connection.
                val connection = openConnection(endpoint).also { active = ActiveRequest(id, it) }
                if (id !in pending) return@execute
                connection.apply {
                    connectTimeout = 20_000
                    readTimeout = 20_000
                    instanceFollowRedirects = false
                    setRequestProperty("User-Agent", "OMOX-Android/0.14.0-trip-data")
                    setRequestProperty("X-Client-Id", "omox-private-android")
                    if (operation != "search") {
                        requestMethod = "POST"
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        // Route and elevation send the payload as a POST body, while search sends
                        // only a GET query string.
                        outputStream.use { it.write(payload.toByteArray(Charsets.UTF_8)) }
                    }
                }
                val deadline = elapsedRealtime() + 40_000
                val status = connection.responseCode
                if (status == 429) {
                    val retryHeader = connection.getHeaderField("Retry-After")
                    val parsedSeconds = retryHeader?.toLongOrNull()
                    // Retry-After may hold seconds or an HTTP date. "120" gives 120. A date 30 s
                    // ahead gives 30. A missing or unparsable header gives 60. The result is
                    // clamped to 1..86400, so a past date gives 1.
                    val delaySeconds = (parsedSeconds ?: runCatching {
                        val target = ZonedDateTime.parse(retryHeader, DateTimeFormatter.RFC_1123_DATE_TIME)
                        (target.toInstant().toEpochMilli() - System.currentTimeMillis()) / 1_000
                    }.getOrDefault(60L)).coerceIn(1, 86_400)
                    cooldownUntil = elapsedRealtime() + delaySeconds * 1_000
                    throw IOException("Penyedia membatasi permintaan. Coba lagi setelah $delaySeconds detik.")
                }
                if (status !in 200..299) throw IOException("Penyedia mengembalikan HTTP $status. Coba lagi nanti.")

                val response = ByteArrayOutputStream()
                connection.inputStream.use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        // Checked before every chunk, so a forget or a read that runs past 40 s
                        // ends as a timeout.
                        if (elapsedRealtime() > deadline || id !in pending) throw SocketTimeoutException()
                        val count = input.read(buffer)
                        if (count == -1) break
                        // Stops reading once the body would exceed 4 MiB.
                        if (response.size() + count > 4_194_304) throw IOException("Respons penyedia terlalu besar.")
                        response.write(buffer, 0, count)
                    }
                }
                // A body that is not a JSON object throws JSONException and is reported as
                // unreadable.
                responses[id] = JSONObject()
                    .put("ok", true)
                    .put("data", JSONObject(response.toString("UTF-8")))
                    .toString()
            } catch (error: Exception) {
                if (closed) return@execute
                val message = when (error) {
                    is SocketTimeoutException -> "Permintaan melewati batas waktu. Coba lagi."
                    is IOException -> error.message ?: "Jaringan belum tersedia."
                    else -> "Respons penyedia belum dapat dibaca."
                }
                responses[id] = JSONObject().put("ok", false).put("message", message).toString()
            } finally {
                active?.connection?.disconnect()
                active = null
                // If the id was forgotten while running, the stored result is dropped so it does
                // not remain in the map.
                if (id !in pending) responses.remove(id)
            }
        }
        return id
    }

    @JavascriptInterface
    fun take(id: String): String? = responses.remove(id)?.also { pending.remove(id) }

    @JavascriptInterface
    fun forget(id: String) {
        pending -= id
        responses.remove(id)
        // Disconnects only when this id is the running job, which makes the worker's blocking I/O
        // fail.
        active?.takeIf { it.id == id }?.connection?.disconnect()
    }

    fun close() {
        closed = true
        active?.connection?.disconnect()
        // Queued jobs are discarded, and every later request returns an empty string.
        executor.shutdownNow()
        responses.clear()
        pending.clear()
    }
}
