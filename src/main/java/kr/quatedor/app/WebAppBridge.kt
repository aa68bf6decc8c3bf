package kr.quatedor.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.widget.Toast
import androidx.core.content.FileProvider
import kr.quatedor.app.cam.CamAlertService
import kr.quatedor.app.cam.CamData
import kr.quatedor.app.cam.CamPermissions
import kr.quatedor.app.cam.CamTrackLog
import org.json.JSONObject
import java.io.File

/**
 * 웹 → 네이티브 연락 창구 🌉
 *
 * 아래 함수는 백그라운드 스레드에서 들어올 수 있으므로 UI 작업은
 * runOnUiThread 로 넘긴다.
 */
class WebAppBridge(
    private val activity: Activity,
    // 카메라 감지 권한이 부족할 때 UI 스레드에서 부르는 콜백
    private val onCamPermissionNeeded: () -> Unit = {},
) {
    private companion object {
        const val TAG = "WebAppBridge"
    }

    /** 브릿지 버전과 지원 기능 목록 */
    @JavascriptInterface
    fun getCapabilities(): String =
        """{"version":"1.1.0","has":["openExternal","shareImage","camAlert"]}"""

    /**
     * 외부 URL을 외부 브라우저로 연다.
     * @return http(s) URL만 처리하면 true. 그 외 스킴(javascript:/intent:/file: 등)은 넘기지 않는다.
     */
    @JavascriptInterface
    fun openExternal(url: String): Boolean {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
        // The scheme is checked before the hop to the UI thread, so the return value reflects only
        // this check.
        when (uri.scheme?.lowercase()) {
            "http", "https" -> Unit
            else -> return false // 스킴 화이트리스트 — 그 외는 넘기지 않는다
        }
        activity.runOnUiThread {
            val intent = Intent(Intent.ACTION_VIEW, uri).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                // Only activities that accept links opened from a browser can receive this intent.
                addCategory(Intent.CATEGORY_BROWSABLE)
            }
            try {
                activity.startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                // 받을 앱이 없으면 조용히 삼키지 않고 안내
                Log.w(TAG, "openExternal: 받을 앱이 없습니다", e)
                Toast.makeText(activity, R.string.no_app_for_link, Toast.LENGTH_SHORT).show()
            }
        }
        // True is returned before the runnable runs, so a missing handler shows a toast but is
        // never reported back to the page.
        return true
    }

    /**
     * data:image/...;base64 이미지를 캐시에 저장한 뒤 시스템 공유시트로 내보낸다.
     * @return 공유시트 호출까지 시작했으면 true. data:image/ base64 가 아니거나
     *         디코딩·저장에 실패하면 false.
     */
    @JavascriptInterface
    fun shareImage(dataUrl: String, filename: String): Boolean {
        // The first comma splits the header from the payload, and the base64 alphabet never
        // contains a comma.
        val comma = dataUrl.indexOf(',')
        if (comma < 0) return false
        val header = dataUrl.substring(0, comma)
        // For example, "data:image/png;base64" passes, but "data:text/plain;base64" and a header
        // without ";base64" are rejected.
        if (!header.startsWith("data:image/") || !header.contains(";base64")) return false
        // For example, "data:image/png;base64" becomes "image/png".
        val mime = header.removePrefix("data:").substringBefore(';')
        val bytes = try {
            Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT)
        } catch (e: Throwable) {
            Log.w(TAG, "shareImage: base64 를 읽지 못했습니다", e)
            return false
        }
        // An empty payload would produce an empty file to share, so it is refused.
        if (bytes.isEmpty()) return false
        // 경로 성분은 떼어내고 파일명으로 쓰기 안전한 글자만 남긴다
        val safeName = filename.substringAfterLast('/').substringAfterLast('\\')
            .replace(Regex("""[^A-Za-z0-9._가-힣-]"""), "_")
            .ifBlank { "share.png" }
        // A file with the same name is overwritten. The authority must match the manifest's
        // provider, or getUriForFile throws and false is returned.
        val uri = try {
            val dir = File(activity.cacheDir, "shared").apply { mkdirs() }
            File(dir, safeName).apply { writeBytes(bytes) }.let {
                FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", it)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "shareImage: 캐시에 쓰지 못했습니다", e)
            return false
        }
        activity.runOnUiThread {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = mime
                putExtra(Intent.EXTRA_STREAM, uri)
                // Without this grant, the receiving app cannot read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            try {
                activity.startActivity(Intent.createChooser(intent, null))
            } catch (e: ActivityNotFoundException) {
                Log.w(TAG, "shareImage: 공유할 앱이 없습니다", e)
                Toast.makeText(activity, R.string.no_app_for_share, Toast.LENGTH_SHORT).show()
            }
        }
        return true
    }

    /**
     * 카메라 감지 상태.
     *
     * @return JSON 문자열: {running, perm{location,notify,overlay}, data{version,count}, log}
     */
    @JavascriptInterface
    fun camStatus(): String = camStatusJson(CamAlertService.isRunning).toString()

    /**
     * 카메라 감지 시작. 권한이 부족하면 서비스를 건드리지 않고 권한 요청 콜백을 부르며,
     * 부족한 권한을 need 로 돌려준다(권한이 전부 있으면 null).
     */
    @JavascriptInterface
    fun camStart(): String {
        val need = CamPermissions.need(activity)
        var started = false // 이 호출이 시작시킨 경우의 예상값 — 실제 판정은 isRunning 과 함께
        if (need == null) {
            try {
                CamAlertService.start(activity)
                started = true
            } catch (e: Throwable) {
                // 시작이 거부돼도 죽지 않고 로그만 남긴다
                Log.w(TAG, "camStart: 서비스를 시작하지 못했습니다", e)
            }
        } else {
            // The page gets the status right away, before the permission flow finishes.
            activity.runOnUiThread { onCamPermissionNeeded() }
        }
        // The service is reported as running if start returned without throwing, even when
        // isRunning is still false. need is always present, as JSON null when nothing is
        // missing.
        return camStatusJson(CamAlertService.isRunning || started)
            .put("need", need ?: JSONObject.NULL)
            .toString()
    }

    /** 카메라 감지 서비스를 멈춘다 */
    @JavascriptInterface
    fun camStop(): Boolean {
        // Always returns true; stopping is not checked.
        CamAlertService.stop(activity)
        return true
    }

    /** 로그 기록 on/off 설정을 저장한다 */
    @JavascriptInterface
    fun camSetLog(on: Boolean): Boolean {
        // camStatusJson reads the same KEY_LOG. apply() saves asynchronously.
        CamAlertService.prefs(activity).edit().putBoolean(CamAlertService.KEY_LOG, on).apply()
        return true
    }

    /**
     * 가장 최근 로그 CSV를 시스템 공유시트로 내보낸다.
     * @return 공유 호출까지 시작했으면 true (로그 없음·주소 만들기 실패면 false).
     */
    @JavascriptInterface
    fun camShareLog(): Boolean {
        // With no log file, nothing is shared and false is returned.
        val file = CamTrackLog.latest(activity) ?: return false
        val uri = try {
            FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
        } catch (e: Throwable) {
            Log.w(TAG, "camShareLog: 공유 주소를 만들지 못했습니다", e)
            return false
        }
        activity.runOnUiThread {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/csv"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, file.name)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            try {
                activity.startActivity(Intent.createChooser(intent, null))
            } catch (e: ActivityNotFoundException) {
                Log.w(TAG, "camShareLog: 공유할 앱이 없습니다", e)
                Toast.makeText(activity, R.string.no_app_for_share, Toast.LENGTH_SHORT).show()
            }
        }
        return true
    }

    // Shared by camStatus and camStart. "log" reads false until camSetLog has stored a value.
    private fun camStatusJson(running: Boolean): JSONObject {
        val data = CamData.info(activity)
        return JSONObject()
            .put("running", running)
            .put("perm", JSONObject()
                .put("location", CamPermissions.location(activity))
                .put("notify", CamPermissions.notify(activity))
                .put("overlay", CamPermissions.overlay(activity)))
            .put("data", JSONObject().put("version", data.version).put("count", data.count))
            .put("log", CamAlertService.prefs(activity).getBoolean(CamAlertService.KEY_LOG, false))
    }
}
