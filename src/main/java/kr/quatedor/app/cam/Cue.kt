package kr.quatedor.app.cam

/** 소리로 내보낼 안내 하나 — 음성 문장이나 톤 패턴. */
sealed interface Cue {
    data class Speak(val text: String) : Cue
    data class Tone(val pattern: TonePattern) : Cue
}
