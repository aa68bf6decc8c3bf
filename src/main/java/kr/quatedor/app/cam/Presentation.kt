package kr.quatedor.app.cam

/**
 * 한 번의 계산 결과로 화면 표시 상태(overlay/flash)와 알림 큐(cues),
 * 이미 음성으로 안내한 항목(spoken), 알림 문구(notifyText)를 함께 담는다.
 * overlay/flash 는 없을 수 있다.
 */
data class Presentation(
    val overlay: OverlayState?,
    val flash: Flash?,
    val cues: List<Cue>,
    val spoken: Set<String>,
    val notifyText: String,
)
