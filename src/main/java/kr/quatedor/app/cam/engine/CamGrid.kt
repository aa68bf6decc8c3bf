package kr.quatedor.app.cam.engine

import kotlin.math.floor

/**
 * 위경도를 같은 칸 크기의 정사각형 격자로 자른다. 셀 크기는 고정 상수로,
 * 현재 좌표는 정확히 어느 칸인지 특정하지 않고 자기 셀과 둘레 8칸에 있는
 * 카메라를 모아 돌려준다. 그래야 셀의 모서리에 있을 때 옆 셀 카메라를 놓치지 않는다.
 */
class CamGrid(cameras: List<Camera>) {

    private val cells: Map<Long, List<Camera>> =
        cameras.groupBy { cellKey(cellOf(it.lat), cellOf(it.lon)) }

    /** 현재 셀 + 주변 8칸 안의 카메라. 약 0.03도(~3km) 정도를 포괄한다. */
    fun near(lat: Double, lon: Double): List<Camera> {
        val cy = cellOf(lat)
        val cx = cellOf(lon)
        val out = ArrayList<Camera>()
        for (dy in -1..1) {
            for (dx in -1..1) {
                cells[cellKey(cy + dy, cx + dx)]?.let { out.addAll(it) }
            }
        }
        return out
    }

    /**
     * Uses floor rather than truncation so negative degrees land in the right cell: -0.005 gives
     * cell -1, not 0.
     */
    private fun cellOf(deg: Double): Int = floor(deg / CELL_DEG).toInt()
    /**
     * Keys stay unique while |x| < 50000. Longitude cells only span -18000..18000. For example,
     * cells (3750, 12700) give key 375012700.
     */
    private fun cellKey(y: Int, x: Int): Long = y.toLong() * 100000L + x

    companion object {
        /** 0.01도 ≒ 한국 위도 기준 동서 ~0.88km, 남북 ~1.1km 의 격자 한 칸. */
        const val CELL_DEG = 0.01
    }
}
