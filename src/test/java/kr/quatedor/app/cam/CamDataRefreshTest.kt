/*
 * Checks that CamData.refresh fetches dataset.json and config.json from a local TLS server rooted
 * at a temporary folder, stores what is new under the app's files, and reports whether anything
 * changed. The serve helper writes what the server will answer. Each test rewrites those files
 * between refresh calls to drive unchanged, changed and broken responses. The last test runs the
 * whole service to show a downloaded camera reaching speech.
 */
package kr.quatedor.app.cam

import android.Manifest
import android.os.Looper
import camdata.CamDataServer
import kr.quatedor.app.forgetStaticCaches
import kr.quatedor.app.gpsFix
import kr.quatedor.app.locationManager
import kr.quatedor.app.startCamService
import kr.quatedor.app.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.time.Duration

/** CamData.refresh against the data server stand-in, reached at the app's own address. */
@RunWith(RobolectricTestRunner::class)
class CamDataRefreshTest {

    @get:Rule
    val served = TemporaryFolder()
    private lateinit var server: CamDataServer
    private val app get() = RuntimeEnvironment.getApplication()
    private val stored get() = File(app.filesDir, "cam/dataset.json")

    @Before
    fun startServer() {
        forgetStaticCaches()
        serve("config.json", "{}")
        // The key store under target/stub-tls must already exist when the tests start; the
        // password here opens it.
        server = CamDataServer(served.root, File("target/stub-tls/server.p12"), "changeit")
    }

    @After
    fun stopServer() = server.close()

    private fun serve(name: String, text: String) = File(served.root, name).writeText(text)

    /**
     * The i-th camera sits 0.01° further north of 37.45, 126.85, eastbound with limit 60 and rear
     * flag Y; count always equals the number of keys given.
     */
    private fun dataset(version: String, vararg keys: String) = """{"version":"$version","count":${keys.size},"cameras":[""" +
        keys.mapIndexed { i, k -> """{"k":"$k","la":${37.45 + i * 0.01},"lo":126.85,"t":1,"s":60,"y":2024,"b":90,"c":1,"f":"Y"}""" }
            .joinToString(",") + "]}"

    @Test
    fun datasetIsStoredWithEtagAndConfigComparedToo() {
        val first = dataset("2026.12.10", "NEW-1", "NEW-2")
        serve("dataset.json", first)
        assertTrue(CamData.refresh(app))
        assertEquals(first, stored.readText())
        assertEquals(CamData.Info("2026.12.10", 2), CamData.info(app))
        assertEquals(listOf("NEW-1", "NEW-2"), CamData.loadDataset(app).cameras.map { it.key })
        // Versions compare by numeric parts: 10.0 is preferred over 9.9, the opposite of what a
        // plain text comparison would give.
        assertTrue(CamData.preferDownloaded(CamData.Info("9.9", 1), CamData.Info("10.0", 1)))

        // Unchanged: the dataset answers 304 and the config is the same.
        assertFalse(CamData.refresh(app))
        assertEquals(first, stored.readText())

        // A changed config alone makes refresh report true, and the new closeM value is read back.
        serve("config.json", """{"closeM":150}""")
        assertTrue(CamData.refresh(app))
        assertEquals(150.0, CamData.loadConfig(app).closeM, 0.0)
        assertFalse(CamData.refresh(app))
    }

    @Test
    fun emptyOrBrokenDatasetIsRefused() {
        serve("dataset.json", dataset("2026.12.10", "NEW-1"))
        assertTrue(CamData.refresh(app))
        val kept = stored.readText()

        // Passing no keys gives count 0 and an empty camera list; refresh rejects this and leaves
        // the stored file untouched.
        serve("dataset.json", dataset("2026.12.11"))
        assertFalse(CamData.refresh(app))
        assertEquals(kept, stored.readText())

        // Truncated JSON is rejected as well, and info still reports the earlier dataset.
        serve("dataset.json", """{"version":"2026.12.12","cameras":[{"k":"X",""")
        assertFalse(CamData.refresh(app))
        assertEquals(kept, stored.readText())
        assertEquals(CamData.Info("2026.12.10", 1), CamData.info(app))
    }

    @Test
    fun runningServiceSwapsInNewDatasetWhenIdle() {
        serve("dataset.json", dataset("2026.12.10", "NEW-1"))
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        CamAlertService.start(app)
        val service = startCamService()
        try {
            // The bundled data has no camera here; the downloaded one has NEW-1, eastbound.
            val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
            waitUntil("the new camera's approach") {
                // GPS delivers at most one fix a second.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
                // 285 m west of NEW-1 heading east at 12 m/s; its limit of 60 is heard only once
                // the downloaded data is in use.
                shadowOf(locationManager).simulateLocation(gpsFix(37.45, 126.85, 90.0, -285.0, 12f))
                tts.spokenTextList.contains("이백오십 미터 앞, 후면 단속, 제한 속도 육십")
            }
        } finally {
            // Destroying the service in finally tears it down even when the wait times out.
            service.destroy()
        }
    }
}
