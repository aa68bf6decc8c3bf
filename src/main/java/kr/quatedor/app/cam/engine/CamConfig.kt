/*
 * Holds the camera engine's tuning thresholds with their defaults and builds them from JSON text.
 * fromJson parses the text with MiniJson and reads each key as a Double. A missing, non-Double,
 * infinite or NaN value falls back to the default, and any other value is clamped into its RANGES
 * entry. Two cross-field rules then apply: approachMaxM is raised to at least approachMinM, and
 * gpsLostHoldMs to at least gpsLostAfterMs.
 */
package kr.quatedor.app.cam.engine

/** 설정 (이름 붙은 상수 전부). */
data class CamConfig(
    val approachSeconds: Double = 12.0,
    val approachMinM: Double = 300.0,
    val approachMaxM: Double = 600.0,
    val closeM: Double = 100.0,
    val releasePastM: Double = 150.0,
    val releaseHoldMs: Long = 3000,
    val laneHalfWidthM: Double = 45.0,
    val headingMatchDeg: Double = 45.0,
    val turnAwayDeg: Double = 60.0,
    val turnAwayMinM: Double = 60.0,
    val lowSpeedMps: Double = 2.8,
    val maxAccuracyM: Double = 50.0,
    val gpsLostAfterMs: Long = 5000,
    val gpsLostHoldMs: Long = 30000,
    val rearmDistanceM: Double = 250.0,
    val rearmMs: Long = 120000,
    val reenterHoldMs: Long = 2000,
    val stoppedReleaseMs: Long = 60000
) {
    /**
     * Bounds are Doubles, so the Long millisecond fields are clamped against the same Double
     * ranges.
     */
    companion object {
        /** 각 값의 허용 범위 (벗어나면 경계로 보정). */
        val RANGES = mapOf(
            "approachSeconds" to (5.0..30.0),
            "approachMinM" to (150.0..1000.0),
            "approachMaxM" to (150.0..1500.0),
            "closeM" to (30.0..300.0),
            "releasePastM" to (50.0..500.0),
            "releaseHoldMs" to (1000.0..10000.0),
            "laneHalfWidthM" to (20.0..100.0),
            "headingMatchDeg" to (20.0..90.0),
            "turnAwayDeg" to (30.0..150.0),
            "turnAwayMinM" to (30.0..300.0),
            "lowSpeedMps" to (0.5..5.0),
            "maxAccuracyM" to (20.0..150.0),
            "gpsLostAfterMs" to (2000.0..30000.0),
            "gpsLostHoldMs" to (10000.0..180000.0),
            "rearmDistanceM" to (100.0..1000.0),
            "rearmMs" to (30000.0..600000.0),
            "reenterHoldMs" to (1000.0..10000.0),
            "stoppedReleaseMs" to (30000.0..600000.0)
        )

        /** JSON → 설정 (범위 밖 값은 경계로 보정). */
        fun fromJson(text: String): CamConfig {
            // JSON that is not an object, such as an array or a bare number, is rejected with
            // IllegalArgumentException.
            val o = MiniJson.parse(text) as? Map<*, *>
                ?: throw IllegalArgumentException("설정은 JSON 객체여야 합니다")
            // This default instance supplies the fallback value for every key that is absent or
            // unusable.
            val d = CamConfig()
            fun dbl(k: String, def: Double): Double {
                // A null or a string falls back to the default, and so does any other value that
                // is not a Double.
                val v = o[k] as? Double ?: return def
                if (v.isInfinite() || v.isNaN()) return def
                // getValue throws for a key not in RANGES, so every key read here needs an entry;
                // closeM 500 becomes 300.
                return v.coerceIn(RANGES.getValue(k))
            }
            // Long fields go through the Double path and are truncated toward zero, so 2500.7
            // becomes 2500.
            fun lng(k: String, def: Long): Long = dbl(k, def.toDouble()).toLong()
            // This is read first so approachMaxM can be raised to it: approachMinM 800 with
            // approachMaxM 500 yields 800 for both.
            val approachMin = dbl("approachMinM", d.approachMinM)
            // This is read first for the same reason: gpsLostAfterMs 20000 with gpsLostHoldMs
            // 15000 makes the hold 20000.
            val gpsLostAfter = lng("gpsLostAfterMs", d.gpsLostAfterMs)
            return CamConfig(
                approachSeconds = dbl("approachSeconds", d.approachSeconds),
                approachMinM = approachMin,
                approachMaxM = dbl("approachMaxM", d.approachMaxM).coerceAtLeast(approachMin),
                closeM = dbl("closeM", d.closeM),
                releasePastM = dbl("releasePastM", d.releasePastM),
                releaseHoldMs = lng("releaseHoldMs", d.releaseHoldMs),
                laneHalfWidthM = dbl("laneHalfWidthM", d.laneHalfWidthM),
                headingMatchDeg = dbl("headingMatchDeg", d.headingMatchDeg),
                turnAwayDeg = dbl("turnAwayDeg", d.turnAwayDeg),
                turnAwayMinM = dbl("turnAwayMinM", d.turnAwayMinM),
                lowSpeedMps = dbl("lowSpeedMps", d.lowSpeedMps),
                maxAccuracyM = dbl("maxAccuracyM", d.maxAccuracyM),
                gpsLostAfterMs = gpsLostAfter,
                gpsLostHoldMs = lng("gpsLostHoldMs", d.gpsLostHoldMs)
                    .coerceAtLeast(gpsLostAfter),
                rearmDistanceM = dbl("rearmDistanceM", d.rearmDistanceM),
                rearmMs = lng("rearmMs", d.rearmMs),
                reenterHoldMs = lng("reenterHoldMs", d.reenterHoldMs),
                stoppedReleaseMs = lng("stoppedReleaseMs", d.stoppedReleaseMs)
            )
        }
    }
}
