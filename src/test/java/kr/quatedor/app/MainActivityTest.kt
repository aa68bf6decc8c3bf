package kr.quatedor.app

import android.Manifest
import android.app.Activity
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.util.Base64
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import kr.quatedor.app.cam.CamAlertService
import org.json.JSONObject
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
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private lateinit var activity: MainActivity
    private val web get() = activity.findViewById<WebView>(R.id.webView)
    private val bridge get() = shadowOf(web).getJavascriptInterface(AppHosts.BRIDGE_NAME) as WebAppBridge

    @Before
    fun launch() {
        forgetStaticCaches()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun lastToast(id: Int) = assertEquals(activity.getString(id), ShadowToast.getTextOfLatestToast())

    @Test
    fun launchLoadsStartUrlWithBridge() {
        assertEquals(AppHosts.START_URL, shadowOf(web).lastLoadedUrl)
        assertTrue(web.settings.javaScriptEnabled)
        assertTrue(web.settings.domStorageEnabled)
        assertEquals("1.1.0", JSONObject(bridge.getCapabilities()).getString("version"))
        // No service was wanted, so none comes back.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun launchRestartsWantedCameraService() {
        CamAlertService.prefs(app).edit().putBoolean(CamAlertService.KEY_WANTED, true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertEquals(CamAlertService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun allowedHostsStayOthersOpenOutside() {
        val client = shadowOf(web).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://p.courierhub.example/orders")))
        assertNull(shadowOf(activity).nextStartedActivity)
        // The bridge serves rider pages only.
        assertNull(shadowOf(web).getJavascriptInterface(AppHosts.BRIDGE_NAME))
        client.onPageStarted(web, AppHosts.START_URL, null)
        assertTrue(shadowOf(web).getJavascriptInterface(AppHosts.BRIDGE_NAME) is WebAppBridge)

        assertTrue(client.shouldOverrideUrlLoading(web, request("https://x.app.courierhub.example/")))
        val outside = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, outside.action)
        assertEquals("https://x.app.courierhub.example/", outside.dataString)

        shadowOf(app).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(web, request("market://details?id=x")))
        lastToast(R.string.no_app_for_link)
    }

    @Test
    fun geolocationIsGrantedToAllowedOriginsOnly() {
        val answers = mutableMapOf<String, Boolean>()
        val callback = GeolocationPermissions.Callback { origin, allow, _ -> answers[origin] = allow }
        val chrome = shadowOf(web).webChromeClient
        chrome.onGeolocationPermissionsShowPrompt("https://app.courierhub.example", callback)
        chrome.onGeolocationPermissionsShowPrompt("https://evil.example", callback)
        assertEquals(mapOf("https://app.courierhub.example" to true, "https://evil.example" to false), answers)
    }

    @Test
    fun mainFrameErrorShowsErrorViewAndRetryReloads() {
        val error = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        val errorView = activity.findViewById<View>(R.id.errorView)
        val client = shadowOf(web).webViewClient
        client.onReceivedError(web, request("https://app.courierhub.example/a.png", mainFrame = false), error)
        assertEquals(View.GONE, errorView.visibility)

        client.onReceivedError(web, request(AppHosts.START_URL), error)
        assertEquals(View.VISIBLE, errorView.visibility)
        assertEquals(View.INVISIBLE, web.visibility)

        activity.findViewById<Button>(R.id.errorRetry).performClick()
        assertEquals(View.GONE, errorView.visibility)
        assertEquals(View.VISIBLE, web.visibility)
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun hostSwitchLoadsChosenTarget() {
        activity.findViewById<Button>(R.id.hostSwitch).performClick()
        val dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals(activity.getString(R.string.host_switch_title), dialog.title)
        assertEquals(listOf("홈", "파트너", "라이더", "관리자"), dialog.items.map { it.toString() })
        dialog.clickOnItem(3)
        assertEquals("https://admin.courierhub.example/", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun downloadGoesToDownloadManager() {
        val listener = shadowOf(web).downloadListener
        val manager = shadowOf(app.getSystemService(DownloadManager::class.java))
        listener.onDownloadStart("https://app.courierhub.example/files/receipt.pdf", "UA",
            "attachment; filename=receipt.pdf", "application/pdf", 100)
        assertEquals(1, manager.requestCount)
        lastToast(R.string.download_started)

        listener.onDownloadStart("blob:https://app.courierhub.example/1", "UA", null, "image/png", 100)
        assertEquals(1, manager.requestCount)
        lastToast(R.string.download_failed)
    }

    @Test
    fun fileChooserResultReachesPage() {
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        val results = mutableListOf<List<Uri>?>()
        val callback = ValueCallback<Array<Uri>> { results += it?.toList() }
        val chrome = shadowOf(web).webChromeClient
        assertTrue(chrome.onShowFileChooser(web, callback, params))
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.action)
        val photo = Uri.parse("content://media/photo/7")
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(listOf(listOf(photo)), results)

        shadowOf(app).checkActivities(true)
        chrome.onShowFileChooser(web, callback, params)
        assertEquals(listOf(listOf(photo), null), results)
        lastToast(R.string.no_app_for_file_chooser)
    }

    @Test
    fun bridgeOpensOnlyWebLinksOutside() {
        assertFalse(bridge.openExternal("javascript:alert(1)"))
        assertNull(shadowOf(activity).nextStartedActivity)
        assertTrue(bridge.openExternal("https://example.org/help"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org/help", intent.dataString)
    }

    @Test
    fun bridgeSharesImagesThroughFileProvider() {
        val png = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)
        assertTrue(bridge.shareImage("data:image/png;base64," + Base64.encodeToString(png, Base64.NO_WRAP), "../receipt 1.png"))
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content", uri.scheme)
        assertEquals("${activity.packageName}.fileprovider", uri.authority)
        assertTrue(File(activity.cacheDir, "shared/receipt_1.png").readBytes().contentEquals(png))

        assertFalse(bridge.shareImage("data:text/plain;base64,aGVsbG8=", "a.txt"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun camStartAsksForEachMissingPermissionThenStarts() {
        val status = JSONObject(bridge.camStart())
        assertEquals("location", status.getString("need"))
        assertFalse(status.getBoolean("running"))
        assertNull(shadowOf(app).nextStartedService)

        var asked = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted(2))

        asked = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted(1))

        lastToast(R.string.cam_overlay_hint)
        val overlay = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, overlay.intent.action)
        assertEquals("package:${activity.packageName}", overlay.intent.dataString)
        assertNull(shadowOf(app).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(activity).receiveResult(overlay.intent, Activity.RESULT_OK, null)
        assertEquals(CamAlertService::class.java.name, shadowOf(app).nextStartedService.component?.className)
    }

    @Test
    fun locationRefusalsExplainWhatIsNeeded() {
        bridge.camStart()
        val asked = shadowOf(activity).lastRequestedPermission
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED))
        lastToast(R.string.cam_precise_needed)

        // Refused outright, with no rationale left to show: only the app's settings can grant it.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        lastToast(R.string.cam_location_settings_hint)
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:${activity.packageName}", settings.dataString)
        assertNull(shadowOf(app).nextStartedService)
    }

    private fun granted(n: Int) = IntArray(n) { PackageManager.PERMISSION_GRANTED }
}
