package kr.quatedor.app.cam.engine

/** 한 번의 위치 관측. */
data class Fix(
    val timeMs: Long,
    val lat: Double,
    val lon: Double,
    val speedMps: Double?,
    val bearingDeg: Double?,
    val accuracyM: Double?,
)
