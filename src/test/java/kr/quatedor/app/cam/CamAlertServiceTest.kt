/*
 * Drives the alert service end to end under Robolectric. Each test reaches the service either
 * through the WebAppBridge that MainActivity exposes to its WebView, or through CamAlertService's
 * own start and stop entry points. It then completes the start that Android would perform, using
 * startCamService. Simulated GPS fixes flow into the engine, and the tests idle the main looper
 * until speech, the overlay bar and the ongoing notification reflect them. setUp clears static
 * caches and grants permissions before the activity is built, and tearDown destroys any service a
 * test left running.
 */
package kr.quatedor.app.cam

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.LocationManager
import android.net.Uri
import android.view.WindowManager
import android.webkit.WebView
import android.widget.TextView
import kr.quatedor.app.AppHosts
import kr.quatedor.app.MainActivity
import kr.quatedor.app.R
import kr.quatedor.app.WebAppBridge
import kr.quatedor.app.forgetStaticCaches
import kr.quatedor.app.gpsFix
import kr.quatedor.app.locationManager
import kr.quatedor.app.startCamService
import kr.quatedor.app.waitUntil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class CamAlertServiceTest {

    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read through the shadow so posted notifications can be looked up by id: 7301 is the ongoing
     * notification, and 7302 is the notice shown when the service cannot go to the foreground.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private lateinit var bridge: WebAppBridge
    /**
     * Set back to null once a test destroys the service itself, so that tearDown does not destroy
     * it a second time.
     */
    private var service: ServiceController<CamAlertService>? = null

    @Before
    fun setUp() {
        forgetStaticCaches()
        // Location, notification and overlay permissions and an enabled GPS provider are all set
        // before the activity exists, so the status read later shows every permission as granted.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The bridge is the object a page would call; the tests invoke its methods directly
        // instead of going through JavaScript.
        bridge = shadowOf(activity.findViewById<WebView>(R.id.webView))
            .getJavascriptInterface(AppHosts.BRIDGE_NAME) as WebAppBridge
    }

    @After
    fun tearDown() {
        service?.destroy()
    }

    private fun ongoingText() = notifications.getNotification(7301)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    private fun overlayText(): String? {
        val wm = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        // The overlay is one TextView added through the WindowManager; null means no bar is
        // showing.
        return wm.views.filterIsInstance<TextView>().firstOrNull()?.text?.toString()
    }

    @Test
    fun alertsAlongTheRoadAndLogs() {
        // Logging is switched on before the service starts, so the very first fix already lands in
        // a log file.
        assertTrue(bridge.camSetLog(true))
        assertTrue(JSONObject(bridge.camStart()).getBoolean("running"))
        // camStart only asks for the service; the service runs once startCamService builds it from
        // that pending request.
        service = startCamService()
        assertTrue(CamAlertService.isRunning)

        // SEL-0001 in the bundled data: eastbound, rear enforcement, limit 50.
        shadowOf(locationManager).simulateLocation(gpsFix(37.5665, 126.9780, 90.0, -285.0, 12f))
        // The fix is 285 m before the camera at 12 m/s; speech gives the distance as two hundred
        // fifty while the overlay shows 280m.
        waitUntil("the approach speech") {
            ShadowTextToSpeech.getLastTextToSpeechInstance().let { shadowOf(it).spokenTextList } ==
                listOf("이백오십 미터 앞, 후면 단속, 제한 속도 오십")
        }
        waitUntil("the overlay") { overlayText() == "후면 단속 · 과속 50 · 280m" }
        waitUntil("the notification") { ongoingText() == "경고 중 · 후면 단속 · 과속 50" }

        val log = CamTrackLog.latest(app)!!
        val csv = log.readLines()
        // Line one carries run metadata, line two the header, and the first row ends with speed,
        // bearing and accuracy at two, one and one decimals, then the event.
        assertEquals("# dataset=2026.12.01 app=1.1.0 clock=elapsedRealtime", csv[0])
        assertEquals(CamTrackLog.HEADER, csv[1])
        assertTrue(csv[2], csv[2].endsWith(",12.00,90.0,5.0,APPROACH:SEL-0001:STRONG"))

        val status = JSONObject(bridge.camStatus())
        assertTrue(status.getBoolean("running"))
        assertTrue(status.getBoolean("log"))
        // Permission flags are compared as JSON text, so key order and names must match exactly.
        assertEquals("""{"location":true,"notify":true,"overlay":true}""", status.getJSONObject("perm").toString())
        assertEquals("""{"version":"2026.12.01","count":5}""", status.getJSONObject("data").toString())

        assertTrue(bridge.camShareLog())
        // camShareLog launches a chooser; the real send intent travels inside it as EXTRA_INTENT.
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("text/csv", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The URI comes from the fileprovider authority plus a camlog path, which is why
        // forgetStaticCaches empties FileProvider's cache between tests.
        assertEquals("content://${app.packageName}.fileprovider/camlog/${log.name}", uri.toString())

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        // Disabling the provider while the service runs swaps the ongoing notification text for
        // the GPS-off string.
        waitUntil("the GPS-off notice") { ongoingText() == app.getString(R.string.cam_notif_gps_off) }

        assertTrue(bridge.camStop())
        // camStop only requests a stop; destroy then runs the service's teardown, after which
        // isRunning is false.
        assertEquals(CamAlertService::class.java.name, shadowOf(app).nextStoppedService.component?.className)
        service!!.destroy()
        service = null
        assertFalse(CamAlertService.isRunning)
    }

    @Test
    fun stopActionStopsAndStaysOff() {
        CamAlertService.start(app)
        service = startCamService()
        // The stop action arrives as a second start command, the way a notification action would
        // deliver it.
        service!!.get().onStartCommand(Intent(app, CamAlertService::class.java).setAction(CamAlertService.ACTION_STOP), 0, 2)
        assertTrue(shadowOf(service!!.get()).isStoppedBySelf)
        service!!.destroy()
        service = null

        // Because restartIfWanted starts nothing here, the explicit stop must have cleared the
        // wanted flag.
        CamAlertService.restartIfWanted(app)
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun wantedServiceThatCannotGoForegroundPostsNotice() {
        CamAlertService.start(app)
        val controller = Robolectric.buildService(CamAlertService::class.java, shadowOf(app).nextStartedService).create()
        service = controller
        // A throwing startForeground makes the system refuse the foreground start.
        shadowOf(controller.get()).setThrowInStartForeground(IllegalStateException("not allowed"))
        controller.startCommand(0, 1)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        val notice = notifications.getNotification(7302)!!
        assertEquals(app.getString(R.string.cam_notice_title), notice.extras.getString(Notification.EXTRA_TITLE))

        // The notice's stop action clears it and what the user wanted.
        controller.get().onStartCommand(Intent(app, CamAlertService::class.java).setAction(CamAlertService.ACTION_STOP), 0, 2)
        assertNull(notifications.getNotification(7302))
        // The lookup defaults to true, so this passes only if false was actually stored, not
        // merely if the key is absent.
        assertFalse(CamAlertService.prefs(app).getBoolean(CamAlertService.KEY_WANTED, true))
    }
}
