/*
 * Checks CamPresenter.present, a pure mapping from one engine Update plus the set of cues already
 * spoken. It returns the cues, overlay state, flash, notification text and the new spoken set. The
 * caller passes that spoken set into the next call, which is how repeats are suppressed. No
 * Android runtime is involved.
 */
package kr.quatedor.app.cam

import kr.quatedor.app.cam.engine.ActiveAlert
import kr.quatedor.app.cam.engine.Camera
import kr.quatedor.app.cam.engine.Event
import kr.quatedor.app.cam.engine.EventType
import kr.quatedor.app.cam.engine.Level
import kr.quatedor.app.cam.engine.Phase
import kr.quatedor.app.cam.engine.Reason
import kr.quatedor.app.cam.engine.Update
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CamPresenterTest {

    private val cam = Camera("C1", 37.5, 127.0, 1, 80, 2024, 90.0, 1, 0.9, "Y", "", "")

    /**
     * Callers pass a negative along for points before the camera; -180 shows as 180m on the
     * overlay.
     */
    private fun alert(phase: Phase, along: Double, level: Level = Level.STRONG, overLimit: Boolean = false, camera: Camera = cam) =
        ActiveAlert(camera, phase, level, -along, along, false, overLimit)

    /**
     * Each event takes the alert's camera key, or C1 when there is no alert.
     */
    private fun update(alert: ActiveAlert?, vararg types: EventType, gpsLost: Boolean = false) =
        Update(0, listOfNotNull(alert), alert, types.map { Event(it, alert?.camera?.key ?: "C1", alert?.level) },
            gpsLost, outOfCoverage = false, gpsSearching = false)

    @Test
    fun approachIsSpokenOncePerCameraAndEvent() {
        val a = alert(Phase.APPROACH, -180.0)
        val first = CamPresenter.present(update(a, EventType.APPROACH), emptySet())
        // At 180 m the spoken distance is one hundred fifty while the overlay shows 180m; the
        // notification text leaves the distance out.
        assertEquals(listOf(Cue.Speak("백오십 미터 앞, 후면 단속, 제한 속도 팔십")), first.cues)
        assertEquals(OverlayState(CamPresenter.RED, 0L, "후면 단속 · 과속 80 · 180m"), first.overlay)
        assertEquals("경고 중 · 후면 단속 · 과속 80", first.notifyText)
        // Entries pair camera key and event, so the same event for the same camera stays silent on
        // the next call.
        assertEquals(setOf("C1:APPROACH"), first.spoken)

        assertEquals(emptyList<Cue>(), CamPresenter.present(update(a, EventType.APPROACH), first.spoken).cues)
        // A weak camera only beeps, in yellow.
        val weak = CamPresenter.present(update(alert(Phase.APPROACH, -180.0, Level.WEAK), EventType.APPROACH), emptySet())
        assertEquals(listOf(Cue.Tone(TonePattern.BEEP1)), weak.cues)
        assertEquals(OverlayState(CamPresenter.YELLOW, 0L, "단속 카메라 · 과속 80 · 180m"), weak.overlay)
    }

    @Test
    fun closeOverLimitAndPassed() {
        val close = CamPresenter.present(update(alert(Phase.CLOSE, -95.0, overLimit = true),
            EventType.CLOSE, EventType.OVER_LIMIT, gpsLost = true), emptySet())
        // CLOSE adds two beeps and OVER_LIMIT three fast ones, in event order; over limit blinks
        // fast, and gpsLost appends the weak-GPS note.
        assertEquals(listOf(Cue.Tone(TonePattern.BEEP2), Cue.Tone(TonePattern.FAST3)), close.cues)
        assertEquals(OverlayState(CamPresenter.RED, CamPresenter.BLINK_FAST_MS,
            "속도 줄이세요 · 후면 단속 · 과속 80 · 90m · GPS 약함"), close.overlay)

        // 37 m past the camera the overlay reads 30m; a NORMAL level still speaks and blinks at
        // the normal rate.
        val passed = CamPresenter.present(update(alert(Phase.PASSED, 37.0, Level.NORMAL), EventType.PASSED), emptySet())
        assertEquals(listOf(Cue.Speak("단속 구간입니다. 속도 유지")), passed.cues)
        assertEquals(OverlayState(CamPresenter.RED, CamPresenter.BLINK_MS, "단속 구간 · 속도 유지 · 지나서 30m"), passed.overlay)
    }

    @Test
    fun releaseFlashesGreenAndForgetsTheCamera() {
        val released = Update(0, emptyList(), null, listOf(Event(EventType.RELEASED, "C1", Level.STRONG, Reason.PASSED_FAR)),
            false, false, false)
        // Release drops every entry for C1 but keeps C2's, so a later approach to C1 is spoken
        // again.
        val p = CamPresenter.present(released, setOf("C1:APPROACH", "C1:CLOSE", "C2:APPROACH"))
        // Passing far beyond the camera flashes green for 1000 ms with a 500 blink and a
        // confirmation tone.
        assertEquals(Flash(CamPresenter.GREEN, 500L, CamPresenter.TEXT_RELEASED, 1_000L), p.flash)
        assertEquals(listOf(Cue.Tone(TonePattern.CONFIRM)), p.cues)
        assertEquals(setOf("C2:APPROACH"), p.spoken)
        assertNull(p.overlay)
        assertEquals(CamPresenter.TEXT_IDLE, p.notifyText)

        val lost = released.copy(events = listOf(Event(EventType.RELEASED, "C1", Level.STRONG, Reason.GPS_LOST)))
        // A release caused by GPS loss brings no flash.
        assertNull(CamPresenter.present(lost, emptySet()).flash)
    }

    @Test
    fun notificationTextsWithoutAlert() {
        val idle = Update(0, emptyList(), null, emptyList(), false, false, false)
        // With no alert, the notification reports either GPS searching or GPS lost.
        assertEquals(CamPresenter.TEXT_GPS_SEARCHING, CamPresenter.present(idle.copy(gpsSearching = true), emptySet()).notifyText)
        assertEquals(CamPresenter.TEXT_GPS_LOST, CamPresenter.present(idle.copy(gpsLost = true), emptySet()).notifyText)
        // Out of coverage overrides an active alert: no overlay and no cues, only the coverage
        // text.
        val out = CamPresenter.present(update(alert(Phase.APPROACH, -100.0), EventType.APPROACH).copy(outOfCoverage = true), emptySet())
        assertEquals(CamPresenter.TEXT_OUT_OF_COVERAGE, out.notifyText)
        assertNull(out.overlay)
        assertEquals(emptyList<Cue>(), out.cues)
    }

    @Test
    fun speechReadsNumbersInSinoKorean() {
        val signal = cam.copy(type = 2)
        // Under 50 m the distance is spoken as "right ahead", and a type 2 camera names signal
        // enforcement with no speed limit.
        assertEquals("바로 앞, 후면 신호 단속", CamPresenter.approachSpeech(alert(Phase.APPROACH, -49.0, camera = signal)))
        assertEquals("천 미터 앞, 후면 단속, 제한 속도 백십", CamPresenter.approachSpeech(
            alert(Phase.APPROACH, -1020.0, camera = cam.copy(speedLimit = 110))))
        val readings = listOf(0, 11, 80, 150, 1000, 10_000, 20_305, 123_456_789).map { KoreanNumber.sino(it) }
        // Readings omit 일 before 십, 백, 천 and 만 but keep it before 억, and skip zero digits, so
        // 20305 reads 이만삼백오.
        assertEquals(listOf("영", "십일", "팔십", "백오십", "천", "만", "이만삼백오", "일억이천삼백사십오만육천칠백팔십구"), readings)
    }
}
