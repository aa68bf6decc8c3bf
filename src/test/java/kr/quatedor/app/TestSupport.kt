package kr.quatedor.app

import android.os.Looper
import kr.quatedor.app.cam.CamData
import kr.quatedor.app.cam.engine.CamEngine
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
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

/** CamData keeps its head cache in a static field, which outlives one test's files. */
fun forgetCamDataCache() {
    CamData::class.java.getDeclaredField("cachedInfo").apply { isAccessible = true }.set(null, null)
}

/** A point [alongM] metres along [bearingDeg] from (lat, lon), [crossM] to its right. */
fun offset(lat: Double, lon: Double, bearingDeg: Double, alongM: Double, crossM: Double = 0.0): Pair<Double, Double> {
    val b = Math.toRadians(bearingDeg)
    val east = alongM * sin(b) + crossM * cos(b)
    val north = alongM * cos(b) - crossM * sin(b)
    return (lat + north / CamEngine.M_PER_DEG) to
        (lon + east / (CamEngine.M_PER_DEG * cos(Math.toRadians(lat))))
}
