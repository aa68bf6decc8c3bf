/*
 * Drives CamEngine with synthetic fixes around one eastbound camera and checks the events, phases
 * and flags each Update carries. fix places a point on the camera's axis with the shared offset
 * helper and advances the shared clock t. The order of calls in each test is therefore the
 * timeline the engine sees. onTick probes time passing without a fix.
 */
package kr.quatedor.app.cam.engine

import kr.quatedor.app.offset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CamEngineTest {

    /** Eastbound rear camera, limit 80. */
    private val cam = Camera("C1", 37.5, 127.0, 1, 80, 2024, 90.0, 1, 0.9, "Y", "", "")
    private val engine = CamEngine(listOf(cam))
    /**
     * Timestamp of the latest fix; ticks in the tests are given relative to it.
     */
    private var t = 0L

    /** A fix [along] metres along the camera's axis (negative: before it), [cross] to its right. */
    private fun fix(along: Double, speed: Double? = 15.0, bearing: Double? = 90.0, cross: Double = 0.0,
                    dt: Long = 1000, accuracy: Double = 5.0): Update {
        t += dt
        // Placement always uses bearing 90, so along runs east and cross runs south, matching a
        // southward heading in the turn test.
        val (lat, lon) = offset(cam.lat, cam.lon, 90.0, along, cross)
        return engine.onFix(Fix(t, lat, lon, speed, bearing, accuracy))
    }

    private fun Update.types() = events.map { it.type }

    @Test
    fun approachCloseAndPassedThenReleasedPastTheCamera() {
        assertTrue(engine.onTick(0).gpsSearching)
        // 400 m out at 15 m/s is still too far to alert.
        assertEquals(emptyList<EventType>(), fix(-400.0).types())
        // A fix worse than maxAccuracyM counts as a tick.
        assertEquals(emptyList<EventType>(), fix(-290.0, accuracy = 80.0).types())

        // The same distance with a good fix starts the approach.
        val approach = fix(-290.0)
        assertEquals(listOf(EventType.APPROACH), approach.types())
        assertEquals(Level.STRONG, approach.events[0].level)
        assertEquals(Phase.APPROACH, approach.primary!!.phase)
        assertEquals(-290.0, approach.primary!!.alongM!!, 0.5)
        assertFalse(approach.gpsSearching)

        // About 90 m before, the alert turns CLOSE, 10 m past it turns PASSED, and 160 m past adds
        // nothing.
        assertEquals(listOf(EventType.CLOSE), fix(-90.0).types())
        assertEquals(listOf(EventType.PASSED), fix(10.0).types())
        assertEquals(emptyList<EventType>(), fix(160.0).types())
        // 200 m past, three seconds on, the alert releases with reason PASSED_FAR.
        val released = fix(200.0, dt = 3000)
        assertEquals(listOf(EventType.RELEASED), released.types())
        assertEquals(Reason.PASSED_FAR, released.events[0].reason)
        assertTrue(released.active.isEmpty())
        // Cooling down until rearmDistanceM away.
        assertFalse(engine.isIdle())
        // At 300 m past, the engine is idle again.
        fix(300.0)
        assertTrue(engine.isIdle())
    }

    @Test
    fun cancelledOnTurningAwayOrBackingOff() {
        assertEquals(listOf(EventType.APPROACH), fix(-250.0).types())
        // Heading south while 20 m off the axis is not yet enough to cancel.
        assertEquals(emptyList<EventType>(), fix(-250.0, bearing = 180.0, cross = 20.0).types())
        fix(-250.0, bearing = 180.0, cross = 40.0)
        fix(-250.0, bearing = 180.0, cross = 60.0)
        // At 80 m across, after four such fixes, the alert is cancelled as turned away.
        val turned = fix(-250.0, bearing = 180.0, cross = 80.0)
        assertEquals(listOf(EventType.CANCELLED), turned.types())
        assertEquals(Reason.TURNED_AWAY, turned.events[0].reason)

        val other = CamEngine(listOf(cam))
        val (lat, lon) = offset(cam.lat, cam.lon, 90.0, -290.0)
        other.onFix(Fix(1000, lat, lon, 15.0, 90.0, 5.0))
        val (lat2, lon2) = offset(cam.lat, cam.lon, 90.0, -420.0)
        // Moving from 290 to 420 m before the camera cancels the alert as backed off.
        val backed = other.onFix(Fix(2000, lat2, lon2, 15.0, 90.0, 5.0))
        assertEquals(Reason.BACKED_OFF, backed.events.single().reason)
    }

    @Test
    fun gpsLostAndBackThenAlertsDroppedAfterLongLoss() {
        fix(-290.0)
        // 5001 ms without a fix reports GPS lost but keeps the alert as primary; the next tick
        // does not repeat the event.
        val lost = engine.onTick(t + 5001)
        assertEquals(listOf(EventType.GPS_LOST), lost.types())
        assertTrue(lost.gpsLost)
        assertEquals("C1", lost.primary!!.camera.key)
        assertEquals(emptyList<EventType>(), engine.onTick(t + 6000).types())

        // A fix seven seconds later brings GPS back at 200 m before the camera.
        val back = fix(-200.0, dt = 7000)
        assertEquals(listOf(EventType.GPS_BACK), back.types())
        assertFalse(back.gpsLost)

        // 30001 ms after that fix, the loss is reported again and the alert is released with
        // reason GPS_LOST, leaving the engine idle.
        val gone = engine.onTick(t + 30001)
        assertEquals(listOf(EventType.GPS_LOST, EventType.RELEASED), gone.types())
        assertEquals(Reason.GPS_LOST, gone.events[1].reason)
        assertTrue(engine.isIdle())
    }

    @Test
    fun overLimitFiresOnceWhileCloseOrPassed() {
        // 25 m/s is 90 km/h against a limit of 80.
        assertEquals(listOf(EventType.APPROACH), fix(-290.0, speed = 25.0).types())
        // While only approaching, speeding does not set overLimit yet.
        assertFalse(engine.onTick(t).primary!!.overLimit)
        // CLOSE and OVER_LIMIT arrive in the same update; the flag persists into PASSED.
        assertEquals(listOf(EventType.CLOSE, EventType.OVER_LIMIT), fix(-90.0, speed = 25.0).types())
        val passed = fix(10.0, speed = 25.0)
        assertEquals(listOf(EventType.PASSED), passed.types())
        assertTrue(passed.primary!!.overLimit)
        // At 20 m/s, 72 km/h, overLimit clears.
        assertFalse(fix(30.0, speed = 20.0).primary!!.overLimit)
    }

    @Test
    fun coverageIsTheCamerasBoxWithAMargin() {
        // 1.5 km away lies inside the box around the only camera plus its margin; 5 km lies
        // outside it.
        assertFalse(fix(-1500.0).outOfCoverage)
        assertTrue(fix(-5000.0).outOfCoverage)
        val empty = CamEngine(emptyList())
        // With no cameras, every fix is out of coverage.
        assertTrue(empty.onFix(Fix(1, cam.lat, cam.lon, 10.0, 90.0, 5.0)).outOfCoverage)
        val bounded = CamEngine(CamDataset("v", Bounds(37.0, 126.0, 38.0, 128.0), listOf(cam)))
        val (lat, lon) = offset(cam.lat, cam.lon, 0.0, 40_000.0)
        // Given bounds replace the box: 40 km north of the camera still falls inside them.
        assertFalse(bounded.onFix(Fix(1, lat, lon, 10.0, 90.0, 5.0)).outOfCoverage)
    }

    @Test
    fun levelsAndCamerasWithoutDirection() {
        fun level(flag: String, year: Int?, bearing: Double? = 90.0, conf: Int = 1) =
            CamEngine.levelOf(cam.copy(rearFlag = flag, year = year, bearing = bearing, conf = conf))
        // Flag Y is strong, ? is normal, and N is weak in 2022 but normal from 2023; conf 9
        // weakens even a Y camera.
        assertEquals(Level.STRONG, level("Y", 2010))
        assertEquals(Level.NORMAL, level("?", 2010))
        assertEquals(Level.WEAK, level("N", 2022))
        assertEquals(Level.NORMAL, level("N", 2023))
        assertEquals(Level.WEAK, level("Y", 2024, conf = 9))

        // Without a direction a camera alerts on proximity alone, from any heading.
        val plain = CamEngine(listOf(cam.copy(bearing = null, conf = 9)))
        val (lat, lon) = offset(cam.lat, cam.lon, 0.0, 140.0)
        // Heading 180 from 140 m north, toward the camera, triggers an approach; conf 9 makes it
        // weak.
        val near = plain.onFix(Fix(1, lat, lon, 10.0, 180.0, 5.0))
        assertEquals(listOf(EventType.APPROACH), near.types())
        assertEquals(Level.WEAK, near.primary!!.level)
    }
}
