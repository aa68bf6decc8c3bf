/*
 * Writes location fixes and camera events to CSV files, starting a new file named by local date
 * and time each time logging is opened. sync opens or closes the writer to match an enabled flag,
 * and write appends and flushes one row per call while open. Any I/O failure closes the writer, so
 * later writes are no-ops until sync opens it again. The header is TrackReplay.COLUMNS plus an
 * event column. After each open, older files are pruned down to the newest KEEP.
 */
package kr.quatedor.app.cam

import android.content.Context
import android.util.Log
import kr.quatedor.app.cam.engine.Event
import kr.quatedor.app.cam.engine.Fix
import kr.quatedor.app.cam.engine.TrackReplay
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** 위치 입력과 카메라 이벤트를 CSV 파일로 기록한다. */
class CamTrackLog(private val dir: File) {

    private var writer: BufferedWriter? = null
    val isOpen get() = writer != null

    fun sync(enabled: Boolean, comment: String) {
        // Safe to call on every update: it only acts when the flag and the open state disagree.
        if (enabled && writer == null) open(comment)
        if (!enabled && writer != null) close()
    }

    fun write(timeMs: Long, fix: Fix?, events: List<Event>) {
        val w = writer ?: return
        // A call with no fix and no events writes nothing.
        if (fix == null && events.isEmpty()) return
        try {
            w.write(row(timeMs, fix, events))
            w.write("\n")
            // Each row is flushed right away, so rows already written stay in the file if logging
            // stops without close.
            w.flush()
        } catch (e: IOException) {
            Log.w(TAG, "기록을 쓰지 못해 기록을 닫습니다", e)
            close()
        }
    }

    fun close() {
        // Errors from closing are swallowed; the writer is cleared either way, so isOpen turns
        // false.
        runCatching { writer?.close() }
        writer = null
    }

    private fun open(comment: String) {
        try {
            dir.mkdirs()
            // This zero-padded stamp sorts by name in time order, which prune and latest rely on.
            val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())
            // Appending keeps the rows of a log reopened within the same second.
            writer = FileOutputStream(File(dir, "$stamp.csv"), true).bufferedWriter()
            writer?.also {
                it.write("# $comment\n")
                it.write(HEADER)
                it.write("\n")
                it.flush()
            }
            // Pruning runs after the new file exists, so that file is one of the KEEP that are
            // kept.
            prune(dir)
        } catch (e: IOException) {
            Log.w(TAG, "기록 파일을 열지 못했습니다", e)
            close()
        }
    }

    companion object {
        private const val TAG = "CamTrackLog"
        /** 이름순으로 최신 이 개수만 남긴다. */
        const val KEEP = 10
        val HEADER = (TrackReplay.COLUMNS + "event").joinToString(",")

        fun dir(ctx: Context): File = File(ctx.filesDir, "camlog")

        /** 가장 최근의 비어 있지 않은 기록 파일. 없으면 null. */
        fun latest(ctx: Context): File? = dir(ctx)
            .listFiles { f -> f.isFile && f.name.endsWith(".csv") && f.length() > 0L }
            ?.maxByOrNull { it.name }

        private fun prune(dir: File) {
            // Files sort oldest name first; dropLast keeps the newest KEEP and deletes the rest,
            // and deletes nothing when there are KEEP or fewer.
            dir.listFiles { f -> f.isFile && f.name.endsWith(".csv") }
                ?.sortedBy { it.name }
                ?.dropLast(KEEP)
                ?.forEach { it.delete() }
        }

        fun row(timeMs: Long, fix: Fix?, events: List<Event>): String {
            // Locale.US keeps the decimal point as '.', so numbers cannot add extra commas; a null
            // value becomes an empty field.
            fun d(v: Double?, fmt: String) = v?.let { String.format(Locale.US, fmt, it) } ?: ""
            // Events are separated by '|' and their fields by ':', with null parts left out, e.g.
            // "RELEASED:k1:STRONG:GPS_LOST".
            val evText = events.joinToString("|") {
                listOfNotNull(it.type.name, it.cameraKey, it.level?.name, it.reason?.name)
                    .joinToString(":")
            }
            return listOf(
                timeMs.toString(),
                d(fix?.lat, "%.7f"),
                d(fix?.lon, "%.7f"),
                d(fix?.speedMps, "%.2f"),
                d(fix?.bearingDeg, "%.1f"),
                d(fix?.accuracyM, "%.1f"),
                evText,
            ).joinToString(",")
        }
    }
}
