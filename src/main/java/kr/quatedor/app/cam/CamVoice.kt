package kr.quatedor.app.cam

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.util.Log
import java.util.Locale

/**
 * 음성(한국어 TTS)과 톤으로 안내한다. play 는 엔진 스레드에서 불린다.
 * 한국어 음성이 준비되기 전의 문장은 읽지 않는다.
 */
class CamVoice(context: Context) : TextToSpeech.OnInitListener {

    private val tts = TextToSpeech(context.applicationContext, this)
    private val tones: ToneGenerator? = try {
        ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME)
    } catch (e: RuntimeException) {
        Log.w(TAG, "톤을 낼 수 없습니다", e)
        null
    }
    private val handler = Handler(Looper.getMainLooper())

    @Volatile
    private var ready = false

    override fun onInit(status: Int) {
        ready = status == TextToSpeech.SUCCESS &&
            tts.setLanguage(Locale.KOREAN) >= TextToSpeech.LANG_AVAILABLE
        if (!ready) Log.w(TAG, "한국어 음성을 쓸 수 없습니다 (status=$status)")
    }

    fun play(cue: Cue) {
        when (cue) {
            is Cue.Speak -> if (ready) tts.speak(cue.text, TextToSpeech.QUEUE_ADD, null, cue.text)
            is Cue.Tone -> tone(cue.pattern)
        }
    }

    /** 패턴마다 톤 종류와 횟수, 간격이 다르다. */
    private fun tone(pattern: TonePattern) {
        val g = tones ?: return
        val (type, count, gapMs) = when (pattern) {
            TonePattern.BEEP1 -> Triple(ToneGenerator.TONE_PROP_BEEP, 1, 0L)
            TonePattern.BEEP2 -> Triple(ToneGenerator.TONE_PROP_BEEP, 2, 250L)
            TonePattern.FAST3 -> Triple(ToneGenerator.TONE_PROP_BEEP, 3, 120L)
            TonePattern.CONFIRM -> Triple(ToneGenerator.TONE_PROP_ACK, 1, 0L)
        }
        repeat(count) { n -> handler.postDelayed({ g.startTone(type, TONE_MS) }, n * gapMs) }
    }

    fun shutdown() {
        handler.removeCallbacksAndMessages(null)
        tts.stop()
        tts.shutdown()
        tones?.release()
    }

    private companion object {
        const val TAG = "CamVoice"
        const val TONE_MS = 100
    }
}
