package kr.quatedor.app.cam.engine

/** 남·서·북·동 경계로 나타낸 지리 범위. */
data class Bounds(
    val south: Double,
    val west: Double,
    val north: Double,
    val east: Double,
)
