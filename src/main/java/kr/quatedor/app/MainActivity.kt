package kr.quatedor.app

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import kr.quatedor.app.cam.CamAlertService
import kr.quatedor.app.cam.CamPermissions
import kr.quatedor.app.databinding.ActivityMainBinding

/**
 * 웹앱 셸. 허용 호스트는 WebView 안에서, 그 밖의 링크는 밖에서 연다.
 * 라이더 페이지에는 브릿지를 붙이고, 카메라 경고 권한은 한 단계씩 묻는다.
 */
class MainActivity : Activity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var bridge: WebAppBridge
    private var fileCallback: ValueCallback<Array<Uri>>? = null

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        bridge = WebAppBridge(this) { askCamPermission() }

        val web = binding.webView
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = ShellClient()
        web.webChromeClient = ShellChromeClient()
        web.setDownloadListener { url, userAgent, contentDisposition, mimeType, _ ->
            download(url, userAgent, contentDisposition, mimeType)
        }
        binding.errorRetry.setOnClickListener {
            binding.errorView.visibility = View.GONE
            web.visibility = View.VISIBLE
            web.reload()
        }
        binding.hostSwitch.setOnClickListener { showHostSwitch() }

        load(AppHosts.START_URL)
        CamAlertService.restartIfWanted(this)
    }

    /** 브릿지는 라이더 페이지에만 붙인다. 페이지를 읽기 전에 정해야 그 페이지에 적용된다. */
    private fun bridgeFor(url: String?) {
        if (AppHosts.isRider(url)) {
            binding.webView.addJavascriptInterface(bridge, AppHosts.BRIDGE_NAME)
        } else {
            binding.webView.removeJavascriptInterface(AppHosts.BRIDGE_NAME)
        }
    }

    private fun load(url: String) {
        bridgeFor(url)
        binding.webView.loadUrl(url)
    }

    private fun openOutside(uri: Uri) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: ActivityNotFoundException) {
            Toast.makeText(this, R.string.no_app_for_link, Toast.LENGTH_SHORT).show()
        }
    }

    private inner class ShellClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            if (AppHosts.isAllowed(request.url)) {
                bridgeFor(request.url.toString())
                return false
            }
            openOutside(request.url)
            return true
        }

        override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
            bridgeFor(url)
        }

        override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
            if (!request.isForMainFrame) return
            view.visibility = View.INVISIBLE
            binding.errorView.visibility = View.VISIBLE
        }
    }

    private inner class ShellChromeClient : WebChromeClient() {
        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams,
        ): Boolean {
            fileCallback?.onReceiveValue(null)
            fileCallback = filePathCallback
            try {
                startActivityForResult(fileChooserParams.createIntent(), REQ_FILE)
            } catch (e: ActivityNotFoundException) {
                fileCallback = null
                filePathCallback.onReceiveValue(null)
                Toast.makeText(this@MainActivity, R.string.no_app_for_file_chooser, Toast.LENGTH_SHORT).show()
            }
            return true
        }

        override fun onGeolocationPermissionsShowPrompt(
            origin: String,
            callback: GeolocationPermissions.Callback,
        ) {
            callback.invoke(origin, AppHosts.isAllowedOrigin(origin), false)
        }
    }

    private fun download(url: String, userAgent: String?, contentDisposition: String?, mimeType: String?) {
        try {
            val request = DownloadManager.Request(Uri.parse(url))
                .setMimeType(mimeType)
                .addRequestHeader("User-Agent", userAgent)
                .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                .setDestinationInExternalPublicDir(
                    Environment.DIRECTORY_DOWNLOADS,
                    URLUtil.guessFileName(url, contentDisposition, mimeType),
                )
            CookieManager.getInstance().getCookie(url)?.let { request.addRequestHeader("Cookie", it) }
            getSystemService(DownloadManager::class.java).enqueue(request)
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show()
        } catch (e: RuntimeException) {
            Toast.makeText(this, R.string.download_failed, Toast.LENGTH_SHORT).show()
        }
    }

    private fun showHostSwitch() {
        val targets = AppHosts.SWITCH_TARGETS
        AlertDialog.Builder(this)
            .setTitle(R.string.host_switch_title)
            .setItems(targets.map { getString(it.first) }.toTypedArray()) { _, which ->
                load(targets[which].second)
            }
            .show()
    }

    /** 빠진 권한을 location → notify → overlay 순으로 하나씩 묻고, 다 있으면 서비스를 켠다. */
    private fun askCamPermission() {
        when (CamPermissions.need(this)) {
            null -> CamAlertService.start(this)
            "location" -> requestPermissions(
                arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
                REQ_LOCATION,
            )
            "notify" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), REQ_NOTIFY)
            }
            "overlay" -> {
                Toast.makeText(this, R.string.cam_overlay_hint, Toast.LENGTH_LONG).show()
                startActivityForResult(
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:$packageName")),
                    REQ_OVERLAY,
                )
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // 빈 결과는 사용자가 창을 닫은 것이다.
        if (grantResults.isEmpty()) return
        when (requestCode) {
            REQ_LOCATION -> when {
                CamPermissions.location(this) -> askCamPermission()
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED ->
                    Toast.makeText(this, R.string.cam_precise_needed, Toast.LENGTH_LONG).show()
                // 거절된 뒤 설명할 기회도 없으면 시스템이 더는 묻지 않는다 — 앱 설정으로 보낸다.
                !shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) -> {
                    Toast.makeText(this, R.string.cam_location_settings_hint, Toast.LENGTH_LONG).show()
                    startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)),
                    )
                }
            }
            REQ_NOTIFY -> if (CamPermissions.notify(this)) askCamPermission()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            REQ_FILE -> {
                val uris = if (resultCode != RESULT_OK) null else {
                    data?.clipData?.let { c -> Array(c.itemCount) { c.getItemAt(it).uri } }
                        ?: data?.data?.let { arrayOf(it) }
                }
                fileCallback?.onReceiveValue(uris)
                fileCallback = null
            }
            REQ_OVERLAY -> if (CamPermissions.overlay(this)) askCamPermission()
        }
    }

    private companion object {
        const val REQ_FILE = 1
        const val REQ_LOCATION = 2
        const val REQ_NOTIFY = 3
        const val REQ_OVERLAY = 4
    }
}
