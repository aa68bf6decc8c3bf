/*
 * Turns a stream of GPS fixes into speed-camera alert updates. onFix drops fixes that are too
 * inaccurate and updates the heading. It then advances each tracked camera through APPROACH, CLOSE
 * and PASSED into COOLDOWN, and removes or re-arms cooled-down cameras. Last, it admits new
 * cameras that the grid finds near the fix. onTick covers time passing without good fixes: it
 * declares GPS loss and drops active alerts. Both methods share the per-camera state map and end
 * in build, which picks the primary alert.
 */
package kr.quatedor.app.cam.engine

import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

/**
 * Every timer here subtracts one timeMs from another, so onFix and onTick should be called with
 * non-decreasing times on this one mutable instance.
 */
class CamEngine(
    cameras: List<Camera>,
    private val config: CamConfig = CamConfig(),
    bounds: Bounds? = null,
) {
    constructor(dataset: CamDataset, config: CamConfig = CamConfig()) :
        this(dataset.cameras, config, dataset.bounds)

    private val grid = CamGrid(cameras)

    // Without explicit bounds, coverage is the bounding box of all cameras (none if there are no cameras).
    private val coverage: Bounds? = bounds
        ?: cameras.takeIf { it.isNotEmpty() }?.let {
            Bounds(
                south = it.minOf { c -> c.lat },
                west = it.minOf { c -> c.lon },
                north = it.maxOf { c -> c.lat },
                east = it.maxOf { c -> c.lon },
            )
        }

    /**
     * Keyed by camera key, so each camera has at most one state. A state stays here through
     * COOLDOWN and leaves only when it re-arms, re-enters, or is dropped after a long GPS loss.
     */
    private val states = LinkedHashMap<String, CamState>()

    /**
     * Null until a usable bearing arrives; while it is null, entryOf rejects every directional
     * camera.
     */
    private var heading: Double? = null

    /**
     * Time of the last accepted fix; null until the first one, which build reports as the last
     * Update flag.
     */
    private var lastGoodMs: Long? = null

    private var gpsLost = false

    private var outOfCoverage = false

    /**
     * True when the current fix follows a gap longer than gpsLostAfterMs, or is the first fix;
     * only then may entryOf admit a camera already 30 m or more behind.
     */
    private var freshFix = true

    fun onFix(fix: Fix): Update {
        val accuracy = fix.accuracyM
        // A rejected fix is handled as a tick, so it does not refresh lastGoodMs and still counts
        // toward GPS-loss timing.
        if (accuracy != null && accuracy > config.maxAccuracyM) {
            return onTick(fix.timeMs)
        }
        val events = mutableListOf<Event>()

        // Hold timers are cleared on recovery, so time spent in the outage never counts toward a
        // release or a re-entry.
        if (gpsLost) {
            gpsLost = false
            events += Event(EventType.GPS_BACK, null, null)
            for (st in states.values) {
                st.holdSince = null
                st.stoppedSince = null
                st.reenterSince = null
            }
        }
        // Must run before lastGoodMs is overwritten. Example: gpsLostAfterMs 5000, last fix at
        // 10000, this one at 16000 gives a gap of 6000, so freshFix is true.
        val wasGap = lastGoodMs?.let { fix.timeMs - it > config.gpsLostAfterMs } ?: true
        freshFix = wasGap
        lastGoodMs = fix.timeMs

        val speedMps = fix.speedMps
        // Below lowSpeedMps the previous heading is kept; an unknown speed still lets the bearing
        // through.
        if (fix.bearingDeg != null && (speedMps == null || speedMps >= config.lowSpeedMps)) {
            heading = norm(fix.bearingDeg)
        }

        // Re-entries are collected and entered after the loop, because tryEnter writes into states
        // while this iterator is live.
        val reenter = ArrayList<Camera>()
        val it = states.values.iterator()
        while (it.hasNext()) {
            val st = it.next()
            if (st.phase != Phase.COOLDOWN) {
                stepActive(st, fix, events)
                continue
            }

            // A cooled-down camera is removed once it is rearmDistanceM away, or once rearmMs has
            // passed at non-slow speed; after that, the grid scan below can alert on it again.
            val far = dist(st.camera, fix) >= config.rearmDistanceM
            val rearmedOnly = (fix.timeMs - st.cooldownSince >= config.rearmMs) && !isSlow(speedMps)
            if (far || rearmedOnly) {
                it.remove()
                continue
            }
            // Only cancelled cameras re-arm early, and only when their entry conditions hold
            // without a break for reenterHoldMs.
            if (st.cancelled) {
                if (entryOf(st.camera, fix) != null) {
                    val since = st.reenterSince ?: fix.timeMs.also { st.reenterSince = it }
                    if (fix.timeMs - since >= config.reenterHoldMs) {
                        it.remove()
                        reenter += st.camera
                    }
                } else {
                    st.reenterSince = null
                }
            }
        }
        for (camera in reenter) tryEnter(camera, fix, events)

        // Cameras with any state, cooldown included, are skipped here.
        for (cam in grid.near(fix.lat, fix.lon)) {
            if (!states.containsKey(cam.key)) tryEnter(cam, fix, events)
        }

        outOfCoverage = isOutOfCoverage(fix)
        return build(fix.timeMs, events)
    }

    fun onTick(timeMs: Long): Update {
        val events = mutableListOf<Event>()
        val last = lastGoodMs
        if (last != null) {
            // GPS_LOST is emitted once per outage; the gpsLost flag stops repeats until a good fix
            // clears it.
            if (!gpsLost && timeMs - last > config.gpsLostAfterMs) {
                gpsLost = true
                events += Event(EventType.GPS_LOST, null, null)
            }
            // After gpsLostHoldMs, active states are removed outright rather than cooled down.
            // Cooldown states are kept.
            if (timeMs - last > config.gpsLostHoldMs) {
                val it = states.values.iterator()
                while (it.hasNext()) {
                    val st = it.next()
                    if (isActive(st.phase)) {
                        events += Event(EventType.RELEASED, st.camera.key, st.level,
                            Reason.GPS_LOST)
                        it.remove()
                    }
                }
            }
        }
        return build(timeMs, events)
    }

    fun isIdle(): Boolean = states.isEmpty()

    /**
     * Copies only the fix timing, the heading and the loss flag. No camera states are copied, so
     * this engine rebuilds its alerts from its next fix.
     */
    fun carryOver(from: CamEngine) {
        heading = from.heading
        lastGoodMs = from.lastGoodMs
        gpsLost = from.gpsLost
    }

    /**
     * along, axis and unit vector are null for non-directional cameras; warn is the approach
     * distance used at entry.
     */
    private class Entry(
        val axisDeg: Double?,
        val ux: Double?,
        val uy: Double?,
        val along: Double?,
        val dist: Double,
        val warn: Double,
    )

    private fun entryOf(cam: Camera, fix: Fix): Entry? {
        val (ex, ey) = local(cam, fix)
        val d = hypot(ex, ey)

        val bearing = cam.bearing
        /**
         * A camera with no bearing or conf 9 is accepted by distance alone. Example: closeM 200
         * gives a 300 m radius.
         */
        if (bearing == null || cam.conf == 9) {
            return if (d <= config.closeM * 1.5) Entry(null, null, null, null, d, 0.0) else null
        }
        val h = heading ?: return null

        // Two-way cameras use whichever direction is closer to the current heading.
        val camAxis = run {
            // For conf 2 or 3, bearing 90 and heading 260: the inverse is 270, 10° from the
            // heading against 170°, so the axis becomes 270.
            if (cam.conf != 2 && cam.conf != 3) return@run bearing
            val inv = norm(bearing + 180.0)
            if (angleDiff(h, bearing) <= angleDiff(h, inv)) bearing else inv
        }

        if (angleDiff(h, camAxis) > config.headingMatchDeg) return null

        /**
         * The axis unit vector is in (east, north) with bearing clockwise from north. dotV is
         * negative before the camera and positive past it; crossDist is the lateral offset.
         */
        val ux = sin(camAxis * DEG)
        val uy = cos(DEG * camAxis)
        val dotV = ex * ux + ey * uy
        val crossDist = abs(ex * uy - ey * ux)
        val warn = warnDistance(fix.speedMps)

        val laneHalf = config.laneHalfWidthM
        /**
         * Example: warn 300 and dotV -350 means the fix is still beyond warning range, so the
         * camera is not entered.
         */
        if (dotV < -warn) return null
        if (dotV >= config.releasePastM) return null
        if (crossDist > laneHalf) return null

        /**
         * A slow or speedless fix never admits a camera already passed. Beyond 30 m past, only a
         * fresh fix does.
         */
        if (dotV >= 0 && isSlow(fix.speedMps)) return null
        if (dotV >= 30.0 && !freshFix) return null
        return Entry(camAxis, ux, uy, dotV, d, warn)
    }

    private fun tryEnter(cam: Camera, fix: Fix, events: MutableList<Event>) {
        val e = entryOf(cam, fix) ?: return
        val st = CamState(cam, levelOf(cam))
        st.lastDist = e.dist
        states[cam.key] = st

        // Non-directional cameras stay in APPROACH with no axis; stepActive then releases them by
        // distance alone.
        val dotV = e.along
        if (dotV == null) {
            st.phase = Phase.APPROACH
            events += Event(EventType.APPROACH, cam.key, st.level)
            return
        }

        st.axisDeg = e.axisDeg
        st.ux = e.ux
        st.uy = e.uy
        st.entryWarnM = e.warn
        st.lastAlong = dotV

        // Entering already within closeM emits both APPROACH and CLOSE in the same call.
        if (dotV >= 0) {
            st.phase = Phase.PASSED
            events += Event(EventType.PASSED, cam.key, st.level)
        } else {
            st.phase = Phase.APPROACH
            events += Event(EventType.APPROACH, cam.key, st.level)
            if (dotV >= -config.closeM) {
                st.phase = Phase.CLOSE
                events += Event(EventType.CLOSE, cam.key, st.level)
            }
        }
        checkOverLimit(st, fix, events)
    }

    private fun stepActive(st: CamState, fix: Fix, events: MutableList<Event>) {
        val cam = st.camera
        val (ex, ey) = local(cam, fix)
        val d = hypot(ex, ey)
        // The NaN check stops a first comparison with no prior distance from counting as
        // increasing.
        val increasing = !st.lastDist.isNaN() && d > st.lastDist

        val ux = st.ux
        val uy = st.uy
        val axis = st.axisDeg

        // Non-directional states are never cancelled. They are released after releaseHoldMs beyond
        // releasePastM while getting farther, or after stoppedReleaseMs stopped.
        if (ux == null || uy == null || axis == null) {
            st.lastDist = d
            val isReceding = d > config.releasePastM && increasing
            if (hold(st, isReceding, fix.timeMs)) {
                finish(st, EventType.RELEASED, Reason.PASSED_FAR, fix.timeMs, events)
            } else if (holdStopped(st, isStopped(fix.speedMps), fix.timeMs)) {
                finish(st, EventType.RELEASED, Reason.STOPPED, fix.timeMs, events)
            }
            return
        }

        val dotV = ux * ex + uy * ey
        val crossDist = abs(uy * ex - ux * ey)
        st.lastAlong = dotV
        st.lastDist = d

        val h = heading
        // Turning away needs all of: a heading more than turnAwayDeg off the axis, a distance of
        // at least turnAwayMinM, and a growing distance.
        val turnedAway = h != null && angleDiff(h, axis) > config.turnAwayDeg &&
                d >= config.turnAwayMinM && increasing
        // Twice the entry lane width, so a camera admitted near the lane edge is not dropped at
        // once.
        val offRoad = crossDist > config.laneHalfWidthM * 2

        when (st.phase) {
            Phase.APPROACH, Phase.CLOSE -> {
                // Example, slow: dotV 20 then 18 makes the streak 2, so the camera passes. At
                // normal speed, any dotV of 0 or more passes.
                if (dotV >= SLOW_PASS_MARGIN_M) st.pastStreak++ else st.pastStreak = 0
                // At low speed a pass is only trusted after consecutive fixes well past the camera.
                val passed = dotV >= 0 && (!isSlow(fix.speedMps) || st.pastStreak >= 2)
                if (passed) {
                    st.phase = Phase.PASSED
                    st.holdSince = null
                    events += Event(EventType.PASSED, cam.key, st.level)
                } else if (dotV < -(max(st.entryWarnM, warnDistance(fix.speedMps)) +
                        100.0)) {
                    finish(st, EventType.CANCELLED, Reason.BACKED_OFF, fix.timeMs, events)
                    return
                } else if (hold(st, turnedAway || offRoad, fix.timeMs)) {
                    finish(st, EventType.CANCELLED,
                        if (turnedAway) Reason.TURNED_AWAY else Reason.OFF_ROAD, fix.timeMs, events)
                    return
                } else if (st.phase == Phase.APPROACH && dotV >= -config.closeM) {
                    st.phase = Phase.CLOSE
                    events += Event(EventType.CLOSE, cam.key, st.level)
                }
            }
            Phase.PASSED -> {
                val past = dotV >= config.releasePastM
                if (hold(st, past || turnedAway || offRoad, fix.timeMs)) {
                    val reason = when {
                        past -> Reason.PASSED_FAR
                        turnedAway -> Reason.TURNED_AWAY
                        else -> Reason.OFF_ROAD
                    }
                    finish(st, EventType.RELEASED, reason, fix.timeMs, events)
                    return
                } else if (holdStopped(st, dotV >= STOPPED_MIN_PAST_M && isStopped(fix.speedMps),
                        fix.timeMs)) {
                    finish(st, EventType.RELEASED, Reason.STOPPED, fix.timeMs, events)
                    return
                }
            }
            else -> {}
        }
        // Reached only when the state did not finish during this step.
        checkOverLimit(st, fix, events)
    }

    private fun checkOverLimit(st: CamState, fix: Fix, events: MutableList<Event>) {
        val limit = st.camera.speedLimit
        // Speed is converted to km/h. Example: 25 m/s is 90 km/h, over a limit of 80, but it
        // counts only in CLOSE or PASSED.
        st.overLimit = limit > 0 && fix.speedMps != null &&
                fix.speedMps * 3.6 > limit &&
                (st.phase == Phase.CLOSE || st.phase == Phase.PASSED)
        // overLimitFired is never reset within a state, so OVER_LIMIT fires at most once until the
        // camera re-enters as a new state.
        if (st.overLimit && !st.overLimitFired) {
            st.overLimitFired = true
            events += Event(EventType.OVER_LIMIT, st.camera.key, st.level)
        }
    }

    // True once the condition has held continuously for the release hold time.
    private fun hold(st: CamState, cond: Boolean, now: Long): Boolean {
        if (!cond) {
            st.holdSince = null
            return false
        }
        // Example: releaseHoldMs 3000 and a start at 10000 give true from 13000 on; any false call
        // restarts the wait.
        val since = st.holdSince ?: now.also { st.holdSince = it }
        return now - since >= config.releaseHoldMs
    }

    /**
     * This timer is separate from holdSince, so stopping and receding are timed independently.
     */
    private fun holdStopped(st: CamState, cond: Boolean, now: Long): Boolean {
        if (!cond) {
            st.stoppedSince = null
            return false
        }
        val since = st.stoppedSince ?: now.also { st.stoppedSince = it }
        return now - since >= config.stoppedReleaseMs
    }

    /**
     * Cooldown keeps the state in the map, which blocks a new alert from the grid scan. The
     * cancelled flag lets a cancelled state re-enter through the path in onFix.
     */
    private fun finish(
        st: CamState,
        type: EventType,
        reason: Reason,
        now: Long,
        events: MutableList<Event>,
    ) {
        st.phase = Phase.COOLDOWN
        st.cooldownSince = now
        st.holdSince = null
        st.stoppedSince = null
        st.overLimit = false
        st.cancelled = type == EventType.CANCELLED
        st.reenterSince = null
        events += Event(type, st.camera.key, st.level, reason)
    }

    private fun build(timeMs: Long, events: List<Event>): Update {
        // alongM is null for non-directional cameras; directionUncertain marks two-way cameras.
        val active = states.values
            .filter { isActive(it.phase) }
            .map {
                ActiveAlert(
                    camera = it.camera,
                    phase = it.phase,
                    level = it.level,
                    distanceM = it.lastDist,
                    alongM = if (it.ux == null) null else it.lastAlong,
                    directionUncertain = it.camera.conf == 2 || it.camera.conf == 3,
                    overLimit = it.overLimit,
                )
            }
        // Primary alert: highest rank, then strongest level, then nearest.
        val primary = active.minWithOrNull(
            compareByDescending<ActiveAlert> { rank(it) }
                .thenByDescending { it.level.ordinal }
                .thenBy { it.distanceM }
        )
        return Update(timeMs, active, primary, events, gpsLost, outOfCoverage, lastGoodMs == null)
    }

    /**
     * The rank is the phase ordinal, except that a camera more than 100 m past drops to 0.5 and
     * ranks below any phase with ordinal 1 or more.
     */
    private fun rank(a: ActiveAlert): Double =
        if (a.phase == Phase.PASSED && (a.alongM ?: 0.0) > PASSED_YIELD_M) 0.5
        else a.phase.ordinal.toDouble()

    /**
     * Example: approachSeconds 10 at 30 m/s gives 300 m, clamped between approachMinM and
     * approachMaxM; an unknown speed gives approachMinM.
     */
    private fun warnDistance(speedMps: Double?): Double {
        val v = speedMps ?: 0.0
        return min(config.approachMaxM, max(config.approachMinM, config.approachSeconds * v))
    }

    private fun isOutOfCoverage(fix: Fix): Boolean {
        // With no coverage, every fix counts as out of coverage. The 2 km margin is turned into
        // degrees; the longitude margin grows by 1/cos(lat), so at latitude 60 it is twice the
        // latitude margin.
        val coverage = this.coverage ?: return true
        val mLat = COVERAGE_MARGIN_M / M_PER_DEG
        val mLng = COVERAGE_MARGIN_M / (cos(fix.lat * DEG) * M_PER_DEG)
        val insideExpanded = fix.lat >= coverage.south - mLat &&
                fix.lat <= coverage.north + mLat &&
                fix.lon >= coverage.west - mLng &&
                fix.lon <= coverage.east + mLng
        return !insideExpanded
    }

    /**
     * isSlow counts an unknown speed as slow, while isStopped counts it as not stopped.
     */
    private fun isSlow(speedMps: Double?) = speedMps == null || speedMps < config.lowSpeedMps

    private fun isStopped(speedMps: Double?) = speedMps != null && speedMps < config.lowSpeedMps

    private fun isActive(p: Phase) = p == Phase.APPROACH || p == Phase.CLOSE || p == Phase.PASSED

    private class CamState(val camera: Camera, val level: Level) {
        var phase = Phase.IDLE
        /**
         * NaN until the first distance is recorded.
         */
        var lastDist = Double.NaN

        var axisDeg: Double? = null
        var ux: Double? = null
        var uy: Double? = null
        var entryWarnM: Double = 0.0
        var lastAlong: Double? = null

        var holdSince: Long? = null
        var stoppedSince: Long? = null
        var overLimit = false
        var overLimitFired = false
        var pastStreak: Int = 0
        var cancelled = false
        var reenterSince: Long? = null
        var cooldownSince = 0L
    }

    companion object {
        private const val COVERAGE_MARGIN_M = 2000.0
        private const val DEG = PI / 180.0
        const val M_PER_DEG = 111_195.08
        private const val PASSED_YIELD_M = 100.0
        private const val SLOW_PASS_MARGIN_M = 15.0
        private const val STOPPED_MIN_PAST_M = 30.0

        /**
         * Checks run top-down: a camera with no direction is WEAK even when rearFlag is "Y"; a
         * missing year counts as before 2023.
         */
        fun levelOf(cam: Camera): Level = when {
            cam.conf == 9 || cam.bearing == null -> Level.WEAK
            cam.rearFlag == "Y" -> Level.STRONG
            cam.rearFlag == "?" -> Level.NORMAL
            (cam.year ?: 0) < 2023 -> Level.WEAK
            else -> Level.NORMAL
        }

        // Offset of the fix from the camera in metres (east, north).
        internal fun local(cam: Camera, fix: Fix): Pair<Double, Double> {
            // Flat-earth approximation that scales longitude by the camera's latitude.
            val dx = (fix.lon - cam.lon) * M_PER_DEG * cos(cam.lat * DEG)
            val dy = (fix.lat - cam.lat) * M_PER_DEG
            return dx to dy
        }

        internal fun dist(cam: Camera, fix: Fix): Double {
            val (dx, dy) = local(cam, fix)
            return hypot(dx, dy)
        }

        /**
         * Maps any angle into [0, 360), for example -30 becomes 330.
         */
        internal fun norm(deg: Double): Double = (deg % 360.0 + 360.0) % 360.0

        /**
         * Smallest angle between two bearings, from 0 to 180; for example, 350 and 10 give 20.
         */
        internal fun angleDiff(a: Double, b: Double): Double {
            val d = abs(norm(a) - norm(b))
            return if (d > 180.0) 360.0 - d else d
        }
    }

}
