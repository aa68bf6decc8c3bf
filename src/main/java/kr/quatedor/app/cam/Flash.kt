package kr.quatedor.app.cam

/** durationMs 동안만 깜빡이며 보였다가 사라지는 오버레이. */
data class Flash(val color: Int, val blinkMs: Long, val text: String, val durationMs: Long)
