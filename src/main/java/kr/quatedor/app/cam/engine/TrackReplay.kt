package kr.quatedor.app.cam.engine

/** 트랙 로그 CSV 의 열 정의. */
object TrackReplay {
    /** CamTrackLog.row 가 이벤트 앞에 쓰는 여섯 칸, 그 순서 그대로. */
    val COLUMNS = listOf("timeMs", "lat", "lon", "speedMps", "bearingDeg", "accuracyM")
}
