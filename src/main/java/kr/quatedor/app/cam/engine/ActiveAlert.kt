package kr.quatedor.app.cam.engine

/** 현재 예고 중인 카메라 1건. */
data class ActiveAlert(
    val camera: Camera,
    val phase: Phase,
    val level: Level,
    val distanceM: Double,
    /** 전방 거리. 없으면 null. */
    val alongM: Double?,
    /** 방향이 불확실할 때 true. */
    val directionUncertain: Boolean,
    /** 상한 속도를 넘었을 때 true. */
    val overLimit: Boolean,
)
