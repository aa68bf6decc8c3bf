package kr.quatedor.app.cam

/** 상시 오버레이 막대의 상태. blinkMs 가 0 이면 깜빡이지 않는다. */
data class OverlayState(val color: Int, val blinkMs: Long, val text: String)
