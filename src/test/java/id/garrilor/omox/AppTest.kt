package id.garrilor.omox

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** Starts the app as a user does and reaches its bridges by the names that the page uses. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var activity: MapActivity
    val app: Application get() = RuntimeEnvironment.getApplication()
    val web get() = (activity.findViewById<ViewGroup>(android.R.id.content)).getChildAt(0) as WebView

    /** Robolectric keeps statics between tests, so each test starts as a fresh process. */
    @Before
    fun freshProcess() = listOf(NavigationRuntime::class.java, TripRuntime::class.java, SharedLocations::class.java,
        NavigationService::class.java, TripService::class.java).forEach {
        it.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }

    fun open(vararg permissions: String = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)): MapActivity {
        shadowOf(app).grantPermissions(*permissions)
        activity = Robolectric.buildActivity(MapActivity::class.java).setup().windowFocusChanged(true).get()
        return activity
    }

    /** Calls a bridge method the way the WebView does: only @JavascriptInterface methods. */
    fun js(bridge: String, method: String, vararg args: Any?): Any? {
        val target = shadowOf(web).getJavascriptInterface(bridge)
        return target.javaClass.methods.single {
            it.name == method && it.parameterCount == args.size && it.isAnnotationPresent(JavascriptInterface::class.java)
        }.apply { isAccessible = true }.invoke(target, *args)
    }

    /** Polls OmoxRouting as the page does until the request answers. */
    fun answer(id: String): JSONObject {
        repeat(200) {
            (js("OmoxRouting", "take", id) as String?)?.let { return JSONObject(it) }
            Thread.sleep(50)
        }
        throw AssertionError("OmoxRouting gave no answer")
    }

    /** A straight 200 m route north from (-6.2, 106.8), a left turn halfway, the arrival at its end. */
    fun route(): JSONObject = JSONObject().put("status", "ready").put("distanceKm", 0.2)
        .put("geometry", JSONArray((0..10).map { JSONObject().put("lat", -6.2 + it * 0.00018).put("lon", 106.8) }))
        .put("maneuvers", JSONArray().put(JSONObject().put("begin_shape_index", 5).put("instruction", "Belok kiri."))
            .put(JSONObject().put("begin_shape_index", 10).put("instruction", "Tiba di tujuan.")))

    fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Delivers a fix through the platform, as ShadowLocationManager does, and lets it settle. */
    fun fix(lat: Double, lon: Double, accuracy: Float = 5f, altitude: Double? = 10.0) {
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat
            longitude = lon
            this.accuracy = accuracy
            altitude?.let { this.altitude = it }
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        ShadowLooper.getAllLoopers().filter { it != Looper.getMainLooper() }.forEach { shadowOf(it).idle() }
        idle()
    }
}
