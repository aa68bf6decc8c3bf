package kr.quatedor.app.cam.engine

/** 엔진이 위치나 tick 하나마다 내놓는 판정. */
data class Update(
    val timeMs: Long,
    val active: List<ActiveAlert>,
    /** 화면에 올릴 대표 경고. 없으면 null. */
    val primary: ActiveAlert?,
    val events: List<Event>,
    val gpsLost: Boolean,
    val outOfCoverage: Boolean,
    /** 받아들인 위치가 아직 하나도 없을 때 true. */
    val gpsSearching: Boolean,
)
