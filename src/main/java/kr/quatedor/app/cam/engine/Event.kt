package kr.quatedor.app.cam.engine

/** 엔진이 내는 이벤트. */
data class Event(
    val type: EventType,
    val cameraKey: String?,
    val level: Level?,
    val reason: Reason? = null,
)
