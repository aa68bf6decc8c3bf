package kr.quatedor.app.cam

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kr.quatedor.app.AppHosts
import kr.quatedor.app.cam.engine.CamConfig
import kr.quatedor.app.cam.engine.CamDataset
import kr.quatedor.app.cam.engine.CamDatasetParser

/**
 * 카메라 정본(dataset.json)과 설정(config.json)을 다룬다.
 *  - [info] 는 정본을 통째로 파싱하지 않고 머리 [HEAD_BYTES] 만 정규식으로 찔러
 *    version/count 를 뽑아낸다.
 *  - [loadDataset] 는 받은 정본이 있으면 그것을, 없거나 깨졌으면 번들돼 있던
 *    dataset 을 내려준다.
 */
object CamData {
    const val PREFS = "cam_alert"
    const val ASSET = "cameras.json"

    /** 배포 정본과 설정의 주소. */
    private const val DATASET_URL = AppHosts.CAM_DATASET_URL
    private const val CONFIG_URL = AppHosts.CAM_CONFIG_URL
    private const val KEY_ETAG = "dataset_etag"

    private val VERSION_RE = Regex("\"version\"\\s*:\\s*\"([^\"]*)\"")
    private val COUNT_RE = Regex("\"count\"\\s*:\\s*(\\d+)")

    /**
     * Writes are unsynchronized. Two threads may both compute info, but they store the same
     * result.
     */
    @Volatile private var cachedInfo: Info? = null

    data class Info(val version: String, val count: Int)

    /** 내부 파일 루트. dataset 과 config 가 여기에 산다. */
    private fun dir(ctx: Context) = File(ctx.filesDir, "cam")
    private fun datasetFile(ctx: Context) = File(dir(ctx), "dataset.json")
    private fun configFile(ctx: Context) = File(dir(ctx), "config.json")

    /** 번들 정본과 받은 정본의 머리만 정규식으로 찔러 version/count 를 뽑는다. */
    fun info(ctx: Context): Info {
        cachedInfo?.let { return it }
        val asset = runCatching {
            ctx.assets.open(ASSET).use { peek(it.readNBytesCompat(HEAD_BYTES)) }
        }.getOrNull()
        val downloaded = runCatching {
            FileInputStream(datasetFile(ctx)).use { peek(it.readNBytesCompat(HEAD_BYTES)) }
        }.getOrNull()
        /**
         * The `!!` cannot fail, because preferDownloaded returns false whenever downloaded is
         * null. If neither head yields a version, Info("", 0) is returned.
         */
        val result = if (preferDownloaded(asset, downloaded)) downloaded!! else (asset ?: Info("", 0))
        cachedInfo = result
        return result
    }

    /** 내려받은 본이 있고 그 major(첫 '.' 앞)가 번들 것과 같거나 크면 그것을 쓴다. */
    fun preferDownloaded(asset: Info?, downloaded: Info?): Boolean {
        if (downloaded == null) return false
        if (asset == null) return true
        // Only the text before the first '.' is compared: as numbers when both are numbers, so "10"
        // ranks above "9", else as strings. Equal majors also pick the downloaded copy.
        val major = downloaded.version.substringBefore('.')
        val assetMajor = asset.version.substringBefore('.')
        val number = major.toLongOrNull()
        val assetNumber = assetMajor.toLongOrNull()
        return if (number != null && assetNumber != null) number >= assetNumber else major >= assetMajor
    }

    /** 저장본 + 번들을 고르고, 저장본을 못 읽으면 경고를 남기고 번들로 물러난다. */
    @Throws(IOException::class)
    fun loadDataset(ctx: Context): CamDataset {
        val asset = runCatching {
            ctx.assets.open(ASSET).use { peek(it.readNBytesCompat(HEAD_BYTES)) }
        }.getOrNull()
        val file = datasetFile(ctx)
        val downloaded = runCatching {
            FileInputStream(file).use { peek(it.readNBytesCompat(HEAD_BYTES)) }
        }.getOrNull()
        if (preferDownloaded(asset, downloaded)) {
            runCatching {
                CamDatasetParser.parse(file.readText(Charsets.UTF_8))
            }.onSuccess {
                // The full parse overwrites the head-based cache with the real camera count.
                cachedInfo = Info(it.version, it.cameras.size)
                return it
            }.onFailure { Log.w(TAG, "받은 정본을 읽지 못해 assets 로 물러납니다", it) }
        }
        // Parse failures here propagate to the caller, because there is nothing left to fall back
        // to.
        val text = ctx.assets.open(ASSET).use { String(it.readBytes(), Charsets.UTF_8) }
        val parsed = CamDatasetParser.parse(text)
        cachedInfo = Info(parsed.version, parsed.cameras.size)
        return parsed
    }

    /** 받은 설정이 있으면 그것을, 없거나 깨졌으면 기본값을 돌려준다. */
    fun loadConfig(ctx: Context): CamConfig {
        val file = configFile(ctx)
        // A missing file is the normal first-run case, so no warning is logged.
        if (!file.exists()) return CamConfig()
        return runCatching {
            CamConfig.fromJson(file.readText(Charsets.UTF_8))
        }.getOrElse {
            Log.w(TAG, "받은 설정을 읽지 못해 기본값을 씁니다", it)
            CamConfig()
        }
    }

    /**
     * 원격 정본과 설정을 받아 둔다. 정본은 ETag 로 조건부 요청(304 면 자리 파일을 건드리지
     * 않는다), 설정은 무조건 받아 비교한다. 반환은 정본이나 설정이 바뀌었는가다.
     * 실패는 로그만 남기고 삼킨다(지금 것으로 계속 동작).
     */
    fun refresh(ctx: Context): Boolean {
        var changed = false
        try {
            changed = fetchDataset(ctx)
        } catch (e: Exception) {
            Log.w(TAG, "정본 갱신 실패(지금 것으로 계속 동작)", e)
        }
        try {
            // fetchConfig is called first so it always runs. With `changed || fetchConfig(ctx)`, a
            // changed dataset would short-circuit and skip the config download.
            changed = fetchConfig(ctx) || changed
        } catch (e: Exception) {
            Log.w(TAG, "설정 갱신 실패(지금 것으로 계속 동작)", e)
        }
        return changed
    }

    private fun fetchDataset(ctx: Context): Boolean {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val file = datasetFile(ctx)
        // 자리 파일이 없는데 ETag 만 남아 있으면 조건부 요청을 보내지 않는다 —
        // 304 가 돌아와도 고칠 파일이 없다.
        val etag = prefs.getString(KEY_ETAG, null)?.takeIf { file.exists() }
        val conn = open(DATASET_URL)
        try {
            if (etag != null) conn.setRequestProperty("If-None-Match", etag)
            when (val code = conn.responseCode) {
                HttpURLConnection.HTTP_NOT_MODIFIED -> return false
                HttpURLConnection.HTTP_OK -> {}
                else -> throw IOException("dataset HTTP $code")
            }
            val body = conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
            // 저장 전에 파싱 — 깨진 본이 자리 파일로 굴러 들어오지 않게 한다.
            val parsed = CamDatasetParser.parse(body)
            // The IllegalArgumentException from require is caught in refresh, and the old file
            // stays in place.
            require(parsed.cameras.isNotEmpty()) { "카메라가 0대인 정본은 받지 않습니다" }
            writeAtomically(file, body)
            // getHeaderField returns null when the server sends no ETag. Putting null removes the
            // key, so the next request is unconditional.
            prefs.edit().putString(KEY_ETAG, conn.getHeaderField("ETag")).apply()
            // 머리 캐시를 버려 다음 접근이 새 자리 파일을 본다.
            cachedInfo = null
            return true
        } finally {
            conn.disconnect()
        }
    }

    private fun fetchConfig(ctx: Context): Boolean {
        val conn = open(CONFIG_URL)
        try {
            when (val code = conn.responseCode) {
                HttpURLConnection.HTTP_OK -> {}
                else -> throw IOException("config HTTP $code")
            }
            val body = conn.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
            // 저장 전에 파싱해 깨진 설정을 걸러낸다.
            CamConfig.fromJson(body)
            // 읽은 것과 받은 것이 글자까지 같다면 굳이 다시 쓰지 않는다.
            val path = configFile(ctx)
            if (path.exists() && path.readText(Charsets.UTF_8) == body) return false
            writeAtomically(path, body)
            return true
        } finally {
            conn.disconnect()
        }
    }

    private fun open(url: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            // The connect timeout is 10 s and the read timeout is 20 s.
            connectTimeout = 10000
            readTimeout = 20000
            // The platform HTTP cache is bypassed so that ETag handling stays solely in
            // fetchDataset.
            useCaches = false
        }

    /** 임시 파일에 쓴 뒤 이름을 바꿔 자리 파일을 통째로 교체한다. */
    private fun writeAtomically(file: File, text: String) {
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, "${file.name}.tmp")
        tmp.writeText(text, Charsets.UTF_8)
        // On failure the temp file is removed, and the existing target file is left unchanged.
        if (!tmp.renameTo(file)) {
            tmp.delete()
            throw IOException("${file.name} 을 갈아 끼우지 못했습니다")
        }
    }

    fun peek(head: ByteArray): Info? {
        val text = String(head, Charsets.UTF_8)
        // "version" must appear within the first HEAD_BYTES bytes, or the copy counts as
        // unreadable. A missing "count" only yields 0.
        val version = VERSION_RE.find(text)?.groupValues?.get(1) ?: return null
        val count = COUNT_RE.find(text)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        return Info(version, count)
    }

    /** 최대 n 바이트를 읽는다(InputStream.readNBytes 대신 쓰는 호환 구현). */
    private fun InputStream.readNBytesCompat(n: Int): ByteArray {
        val buffer = ByteArray(n)
        var offset = 0
        while (offset < n) {
            // read may return fewer bytes than asked, so the loop continues until n bytes are read
            // or the stream ends.
            val read = read(buffer, offset, n - offset)
            if (read < 0) break
            offset += read
        }
        // A file shorter than n bytes yields a shorter array.
        return buffer.copyOf(offset)
    }

    private const val HEAD_BYTES = 4096
    private const val TAG = "CamData"
}
