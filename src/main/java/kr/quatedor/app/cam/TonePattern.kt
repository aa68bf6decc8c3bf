package kr.quatedor.app.cam

/** 서로 구별되는 알림 톤 패턴. */
enum class TonePattern { BEEP1, BEEP2, FAST3, CONFIRM }
