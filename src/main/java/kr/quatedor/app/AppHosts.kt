package kr.quatedor.app

import android.net.Uri

/**
 * 호스트 정책 — 허용 호스트 목록과 셸이 쓰는 고정 주소
 */
object AppHosts {

    const val HOME = "courierhub.example"
    const val HOME_WWW = "www.courierhub.example"
    const val PARTNER = "p.courierhub.example"
    const val RIDER = "app.courierhub.example"
    const val ADMIN = "admin.courierhub.example"
    const val API = "api.courierhub.example"

    /** 셸이 처음 여는 주소 — 라이더 호스트 */
    const val START_URL = "https://$RIDER/"

    /** 카메라 감지 데이터셋 주소 */
    const val CAM_DATASET_URL = "https://$RIDER/cam/dataset.json"

    /** 카메라 감지 설정 주소 */
    const val CAM_CONFIG_URL = "https://$RIDER/cam/config.json"

    /** 웹이 네이티브 함수를 부르는 창구 이름 */
    const val BRIDGE_NAME = "QuatedorApp"

    /**
     * Hosts must match exactly after lowercasing, so any other subdomain such as
     * "x.app.courierhub.example" is rejected.
     */
    private val ALLOWED = setOf(HOME, HOME_WWW, PARTNER, RIDER, ADMIN, API)

    /** http(s) 스킴이고 호스트가 허용 목록에 있는지 */
    fun isAllowed(uri: Uri?): Boolean {
        if (uri == null) return false
        val scheme = uri.scheme?.lowercase() ?: return false
        // Plain http passes here, while isRider accepts https only.
        if (scheme != "https" && scheme != "http") return false
        // A URI without a host gives null, which is never in the set, so it is refused.
        return uri.host?.lowercase() in ALLOWED
    }

    /** HTTPS 라이더 호스트 주소인지 */
    fun isRider(uri: Uri?): Boolean =
        uri?.scheme?.lowercase() == "https" && uri.host?.lowercase() == RIDER

    /** 문자열 URL용 오버로드 — 파싱에 실패하면 false */
    fun isRider(url: String?): Boolean = isRider(url?.let { runCatching { Uri.parse(it) }.getOrNull() })

    /** 출처(origin) 문자열이 허용 호스트인지 — 파싱에 실패하면 false */
    fun isAllowedOrigin(origin: String?): Boolean =
        isAllowed(origin?.let { runCatching { Uri.parse(it) }.getOrNull() })

    /** 도메인 전환 목적지 — 표시 이름 문자열 리소스와 주소 쌍 */
    val SWITCH_TARGETS = listOf(
        R.string.host_home to "https://$HOME/",
        R.string.host_partner to "https://$PARTNER/",
        R.string.host_rider to "https://$RIDER/",
        R.string.host_admin to "https://$ADMIN/",
    )
}
