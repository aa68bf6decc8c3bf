/*
 * Exercises CamOverlay and CamVoice directly, without the service. For the overlay it checks the
 * window bar and its blink and flash timing; for the voice, Korean speech and the tone patterns.
 * Both schedule work on the main looper, so idle advances that clock by the given milliseconds
 * before each check.
 */
package kr.quatedor.app.cam

import android.media.ToneGenerator
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowTextToSpeech
import org.robolectric.shadows.ShadowToneGenerator
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class CamOverlayVoiceTest {

    private val app get() = RuntimeEnvironment.getApplication()
    private val views get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun overlayBlinksFlashesAndNeedsPermission() {
        val overlay = CamOverlay(app)
        overlay.render(OverlayState(CamPresenter.RED, 300, "경고"))
        // Without overlay permission, render adds no window at all.
        assertTrue(views.isEmpty())

        ShadowSettings.setCanDrawOverlays(true)
        overlay.render(OverlayState(CamPresenter.RED, 300, "경고"))
        val bar = views.single() as TextView
        assertEquals("경고", bar.text.toString())
        // With a 300 ms blink period the bar is dimmed after one period and back to full opacity
        // after the next.
        idle(300)
        assertTrue(bar.alpha < 1f)
        idle(300)
        assertEquals(1f, bar.alpha)

        // A flash replaces the bar's text and, once its 1000 ms have passed, removes the bar
        // entirely.
        overlay.flash(Flash(CamPresenter.GREEN, 500, CamPresenter.TEXT_RELEASED, 1000))
        assertEquals(CamPresenter.TEXT_RELEASED, bar.text.toString())
        idle(1000)
        assertTrue(views.isEmpty())

        // A blink period of 0 means steady: alpha stays at 1 however long the looper runs.
        overlay.render(OverlayState(CamPresenter.YELLOW, 0, "안내"))
        idle(1000)
        assertEquals(1f, (views.single() as TextView).alpha)
        overlay.destroy()
        assertTrue(views.isEmpty())
    }

    @Test
    fun voiceSpeaksKoreanOnceReadyAndSoundsEachPattern() {
        val voice = CamVoice(app)
        val tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        // Speech requested before the engine reports a ready Korean voice is dropped, not queued,
        // so only the later line is heard.
        voice.play(Cue.Speak("준비 전"))
        ShadowTextToSpeech.addLanguageAvailability(Locale.KOREAN)
        tts.onInitListener.onInit(TextToSpeech.SUCCESS)
        voice.play(Cue.Speak("백 미터 앞"))
        assertEquals(listOf("백 미터 앞"), tts.spokenTextList)

        // Each pattern's tones are those played after the count taken just before it; 1000 ms
        // covers the longest pattern here.
        val heard = TonePattern.values().map { p ->
            val before = ShadowToneGenerator.getPlayedTones().size
            voice.play(Cue.Tone(p))
            idle(1000)
            ShadowToneGenerator.getPlayedTones().drop(before).map { it.type() }
        }
        val beep = ToneGenerator.TONE_PROP_BEEP
        // In declaration order the patterns are one, two and three beeps, then an acknowledgement
        // tone.
        assertEquals(listOf(listOf(beep), listOf(beep, beep), listOf(beep, beep, beep), listOf(ToneGenerator.TONE_PROP_ACK)), heard)
        voice.shutdown()
        assertTrue(tts.isShutdown)
    }
}
