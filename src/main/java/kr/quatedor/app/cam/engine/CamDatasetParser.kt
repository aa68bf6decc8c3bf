/*
 * Turns camera dataset JSON text into a CamDataset. MiniJson builds maps and lists, then the root
 * fields and each cameras entry are checked and copied into Bounds and Camera. Numeric fields
 * count only when they are Double. The first missing or mistyped required field throws
 * IllegalArgumentException, naming its index.
 */
package kr.quatedor.app.cam.engine

/** 카메라 정본 JSON 파서. 형식이 맞지 않는 첫 항목에서 바로 던진다. */
object CamDatasetParser {

    fun parse(text: String): CamDataset {
        val root = MiniJson.parse(text) as? Map<*, *>
            ?: throw IllegalArgumentException("정본은 JSON 객체여야 합니다")

        val version = root["version"] as? String ?: ""
        // Bounds is optional and stays null when it is absent or not a list. A list that is
        // present must hold exactly four Doubles.
        val bounds = (root["bounds"] as? List<*>)?.let { b ->
            require(b.size == 4 && b.all { it is Double }) { "bounds 는 숫자 4개여야 합니다" }
            Bounds(b[0] as Double, b[1] as Double, b[2] as Double, b[3] as Double)
        }

        val raw = root["cameras"] as? List<*> ?: throw IllegalArgumentException("cameras 가 없습니다")
        val cameras = raw.mapIndexed { i, o ->
            val c = o as? Map<*, *> ?: throw IllegalArgumentException("cameras[$i] 가 객체가 아닙니다")
            // A Double converts by truncation, so s=60.7 gives speedLimit 60. Without b, conf is
            // always 9. With b, a missing c gives 3.
            Camera(
                key = c["k"] as? String ?: throw IllegalArgumentException("cameras[$i].k 없음"),
                lat = c["la"] as? Double ?: throw IllegalArgumentException("cameras[$i].la 없음"),
                lon = c["lo"] as? Double ?: throw IllegalArgumentException("cameras[$i].lo 없음"),
                type = (c["t"] as? Double)?.toInt() ?: 1,
                speedLimit = (c["s"] as? Double)?.toInt() ?: 0,
                year = (c["y"] as? Double)?.toInt(),
                bearing = c["b"] as? Double,
                conf = if (c["b"] is Double) (c["c"] as? Double)?.toInt() ?: 3 else 9,
                rearProb = c["r"] as? Double,
                rearFlag = c["f"] as? String ?: "?",
                place = c["p"] as? String ?: "",
                dirText = c["d"] as? String ?: "",
            )
        }
        return CamDataset(version, bounds, cameras)
    }
}
