/*
 * Turns an engine Update into a Presentation: an overlay for the primary alert, a one-off flash,
 * tone or speech cues, notification text and an updated spoken set. present walks the update's
 * events, asks cueFor for each cue, and builds the overlay and notification from the primary alert
 * through overlayFor and headline. The spoken set is state the caller owns. present returns a new
 * copy with "key:TYPE" entries added when a cue is issued and removed when that camera is released
 * or cancelled. The caller must pass the previous result's set back in, or cues repeat.
 */
package kr.quatedor.app.cam

import kr.quatedor.app.cam.engine.ActiveAlert
import kr.quatedor.app.cam.engine.Camera
import kr.quatedor.app.cam.engine.EventType
import kr.quatedor.app.cam.engine.Level
import kr.quatedor.app.cam.engine.Phase
import kr.quatedor.app.cam.engine.Reason
import kr.quatedor.app.cam.engine.Update
import kotlin.math.absoluteValue

/** 알림 문구를 만들고 중복 안내를 막는 순수 로직이다. */
object CamPresenter {

    const val GREEN = 0xFF22C55E.toInt()
    const val ORANGE = 0xFFFF8A00.toInt()
    const val RED = 0xFFFF2D2D.toInt()
    const val YELLOW = 0xFFFFD400.toInt()

    const val BLINK_MS = 600L
    const val BLINK_FAST_MS = 300L

    const val TEXT_IDLE = "켜져 있습니다 · 가까운 단속 카메라 없음"
    const val TEXT_GPS_SEARCHING = "켜져 있습니다 · GPS 찾는 중"
    const val TEXT_GPS_LOST = "GPS 신호가 약합니다"
    const val TEXT_OUT_OF_COVERAGE = "이 지역은 카메라 정보가 없습니다"
    const val TEXT_RELEASED = "단속 구간 벗어남"

    fun present(update: Update, spoken: Set<String>): Presentation {
        // Work on a copy so the caller's set is never modified.
        val nextSpoken = spoken.toMutableSet()
        // Out of coverage wins over everything else: events are ignored and the spoken set is
        // returned unchanged.
        if (update.outOfCoverage) {
            return Presentation(
                overlay = null, flash = null, cues = emptyList(),
                spoken = nextSpoken, notifyText = TEXT_OUT_OF_COVERAGE,
            )
        }
        // Lets each event find its live alert; if two alerts share a key, the later one is kept.
        val byKey = update.active.associateBy { it.camera.key }
        val cues = mutableListOf<Cue>()
        var flash: Flash? = null

        for (event in update.events) {
            // Events without a camera key produce neither cues nor spoken entries.
            val key = event.cameraKey ?: continue
            when (event.type) {
                EventType.RELEASED, EventType.CANCELLED -> {
                    // Clearing every "key:" entry lets a later approach to the same camera be
                    // announced again.
                    nextSpoken.removeAll { it.startsWith("$key:") }
                    // The green flash only marks an ordinary release of a non-weak alert, and only
                    // when no other alert is primary.
                    if (
                        event.type == EventType.RELEASED &&
                        event.reason != Reason.GPS_LOST && event.reason != Reason.STOPPED &&
                        event.level != null && event.level != Level.WEAK &&
                        update.primary == null
                    ) {
                        flash = Flash(GREEN, 500L, TEXT_RELEASED, 1_000L)
                        cues += Cue.Tone(TonePattern.CONFIRM)
                    }
                }
                else -> {
                    // Events for cameras that are no longer active, or that map to no cue, are
                    // skipped without being marked as spoken.
                    val alert = byKey[key] ?: continue
                    val cue = cueFor(event.type, alert) ?: continue
                    // add returns false for an entry already present, so each event type is cued
                    // once per camera until it is released.
                    if (nextSpoken.add("$key:${event.type}")) cues += cue
                }
            }
        }

        val primary = update.primary
        val overlay = primary?.let { overlayFor(it, update.gpsLost) }
        // Order of precedence: active warning, then GPS searching, then GPS lost, then idle.
        val notification = when {
            primary != null -> "경고 중 · ${headline(primary)}"
            update.gpsSearching -> TEXT_GPS_SEARCHING
            update.gpsLost -> TEXT_GPS_LOST
            else -> TEXT_IDLE
        }
        return Presentation(
            overlay = overlay,
            flash = if (overlay == null) flash else null,
            cues = cues, spoken = nextSpoken, notifyText = notification,
        )
    }

    private fun cueFor(type: EventType, a: ActiveAlert): Cue? {
        // NORMAL and STRONG both count as strong; only WEAK gets beeps instead of speech.
        val strong = a.level != Level.WEAK
        return when (type) {
            EventType.APPROACH -> if (strong) Cue.Speak(approachSpeech(a)) else Cue.Tone(TonePattern.BEEP1)
            EventType.CLOSE -> Cue.Tone(TonePattern.BEEP2)
            EventType.OVER_LIMIT -> Cue.Tone(TonePattern.FAST3)
            EventType.PASSED -> if (strong) Cue.Speak("단속 구간입니다. 속도 유지") else null
            else -> null
        }
    }

    fun overlayFor(a: ActiveAlert, gpsLost: Boolean): OverlayState {
        val color = when (a.phase) {
            Phase.PASSED -> if (a.level == Level.WEAK) ORANGE else RED
            else -> levelColor(a.level)
        }
        // Over-limit blinks at 300 ms whatever the phase; CLOSE and PASSED blink at 600 ms; other
        // phases get 0.
        val blinkMs = when {
            a.overLimit -> BLINK_FAST_MS
            a.phase == Phase.CLOSE || a.phase == Phase.PASSED -> BLINK_MS
            else -> 0L
        }
        var text = when (a.phase) {
            Phase.PASSED -> "단속 구간 · 속도 유지 · 지나서 ${floorTo(aheadOrPast(a), 10)}m"
            else -> "${headline(a)} · ${floorTo(aheadOrPast(a), 10)}m"
        }
        if (a.overLimit) text = "속도 줄이세요 · $text"
        if (gpsLost) text += " · GPS 약함"
        return OverlayState(color, blinkMs, text)
    }

    fun levelColor(level: Level): Int = when (level) {
        Level.STRONG -> RED
        Level.NORMAL -> ORANGE
        Level.WEAK -> YELLOW
    }

    private fun headline(a: ActiveAlert): String {
        val head = if (a.level == Level.WEAK) "단속 카메라" else "후면 단속"
        return "$head · ${kindLabel(a.camera)}"
    }

    private fun kindLabel(c: Camera): String {
        // A zero or negative limit leaves the number out, so the label reads "과속" alone.
        val limit = if (c.speedLimit > 0) " ${c.speedLimit}" else ""
        return when (c.type) {
            2 -> "신호"
            3 -> "신호·과속$limit"
            else -> "과속$limit"
        }
    }

    fun approachSpeech(a: ActiveAlert): String {
        // Speech rounds down to 50 m steps: 437.9 m gives 400, and anything under 50 m becomes "바로
        // 앞".
        val m = floorTo(aheadOrPast(a), 50)
        val dist = if (m < 50) "바로 앞" else "${KoreanNumber.sino(m)} 미터 앞"
        val what = if (a.camera.type == 2) "후면 신호 단속" else "후면 단속"
        // Type 2 cameras never announce a speed limit, even when speedLimit is set.
        val limit = if (a.camera.type != 2 && a.camera.speedLimit > 0) {
            ", 제한 속도 ${KoreanNumber.sino(a.camera.speedLimit)}"
        } else ""
        return "$dist, $what$limit"
    }

    /**
     * alongM is preferred when present, with distanceM as the fallback; the absolute value keeps
     * distances already passed positive.
     */
    private fun aheadOrPast(a: ActiveAlert): Double = (a.alongM ?: a.distanceM).absoluteValue

    /**
     * Truncates down to a multiple of step: floorTo(437.9, 50) gives 437 / 50 = 8, then 8 × 50 =
     * 400. NaN and negative input give 0.
     */
    fun floorTo(m: Double, step: Int): Int {
        if (m.isNaN() || m < 0) return 0
        return (m.toInt() / step) * step
    }
}
