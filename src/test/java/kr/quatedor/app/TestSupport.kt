package kr.quatedor.app

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.speech.tts.TextToSpeech
import androidx.core.content.FileProvider
import kr.quatedor.app.cam.CamAlertService
import kr.quatedor.app.cam.CamData
import kr.quatedor.app.cam.engine.CamEngine
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowTextToSpeech
import kotlin.math.cos
import kotlin.math.sin

/** Runs the main looper until cond holds; background threads (engine, refresh) run meanwhile. */
fun waitUntil(what: String, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
        Thread.sleep(10)
    }
}

/** CamData and FileProvider keep caches in static fields, which outlive one test's folders. */
fun forgetStaticCaches() {
    CamData::class.java.getDeclaredField("cachedInfo").apply { isAccessible = true }.set(null, null)
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
}

/** A point [alongM] metres along [bearingDeg] from (lat, lon), [crossM] to its right. */
fun offset(lat: Double, lon: Double, bearingDeg: Double, alongM: Double, crossM: Double = 0.0): Pair<Double, Double> {
    val b = Math.toRadians(bearingDeg)
    val east = alongM * sin(b) + crossM * cos(b)
    val north = alongM * cos(b) - crossM * sin(b)
    return (lat + north / CamEngine.M_PER_DEG) to
        (lon + east / (CamEngine.M_PER_DEG * cos(Math.toRadians(lat))))
}

val locationManager: LocationManager
    get() = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager

/**
 * Starts the service that CamAlertService.start asked for, as Android would, lets its Korean voice
 * come up and waits until the engine listens to GPS.
 */
fun startCamService(): ServiceController<CamAlertService> {
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
    val controller = Robolectric.buildService(CamAlertService::class.java, intent).create().startCommand(0, 1)
    ShadowTextToSpeech.addLanguageAvailability(java.util.Locale.KOREAN)
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    waitUntil("the GPS listener") { shadowOf(locationManager).getLocationUpdateListeners().isNotEmpty() }
    return controller
}

/** A GPS fix [alongM] metres along a camera's axis, moving on it at [speedMps]. */
fun gpsFix(lat: Double, lon: Double, bearingDeg: Double, alongM: Double, speedMps: Float) =
    Location(LocationManager.GPS_PROVIDER).apply {
        val (la, lo) = offset(lat, lon, bearingDeg, alongM)
        latitude = la
        longitude = lo
        speed = speedMps
        bearing = bearingDeg.toFloat()
        accuracy = 5f
        time = System.currentTimeMillis()
        elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
