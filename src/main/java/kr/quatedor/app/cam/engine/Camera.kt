package kr.quatedor.app.cam.engine

/** 정본 JSON의 카메라 한 대. */
data class Camera(
    val key: String,
    val lat: Double,
    val lon: Double,
    val type: Int,
    val speedLimit: Int,       // 제한속도, 정보가 없으면 0
    val year: Int?,
    val bearing: Double?,      // 카메라 방향. null = 방향 불명
    val conf: Int,             // 방향 신뢰도 (9 = 방향 없음)
    val rearProb: Double?,     // 뒤차 단속 확률
    val rearFlag: String,      // 정보가 없으면 ?
    val place: String,
    val dirText: String,       // 방향 텍스트(원본)
)
