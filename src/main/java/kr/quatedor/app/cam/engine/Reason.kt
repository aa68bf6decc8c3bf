package kr.quatedor.app.cam.engine

/** 경고가 풀리거나 취소된 까닭. */
enum class Reason { PASSED_FAR, TURNED_AWAY, OFF_ROAD, BACKED_OFF, STOPPED, GPS_LOST }
