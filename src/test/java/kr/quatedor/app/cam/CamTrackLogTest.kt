/*
 * Checks CamTrackLog's CSV row format and its file life cycle: writes are ignored until sync(true)
 * opens a file, and opening one prunes the directory to the newest ten logs.
 */
package kr.quatedor.app.cam

import kr.quatedor.app.cam.engine.Event
import kr.quatedor.app.cam.engine.EventType
import kr.quatedor.app.cam.engine.Fix
import kr.quatedor.app.cam.engine.Level
import kr.quatedor.app.cam.engine.Reason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CamTrackLogTest {

    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun rowsFollowTheHeader() {
        assertEquals("timeMs,lat,lon,speedMps,bearingDeg,accuracyM,event", CamTrackLog.HEADER)
        val events = listOf(Event(EventType.APPROACH, "C1", Level.STRONG), Event(EventType.RELEASED, "C2", Level.WEAK, Reason.STOPPED),
            Event(EventType.GPS_BACK, null, null))
        // Lat and lon take seven decimals, speed two and bearing one; a null accuracy leaves an
        // empty field. Events join with a pipe as type, key, level and reason, each part omitted
        // when null.
        assertEquals("1500,37.5000000,127.0000001,12.35,90.0,,APPROACH:C1:STRONG|RELEASED:C2:WEAK:STOPPED|GPS_BACK",
            CamTrackLog.row(1500, Fix(1500, 37.5, 127.0000001, 12.345, 90.0, null), events))
        // With no fix, all five fix fields stay empty.
        assertEquals("2000,,,,,,GPS_LOST", CamTrackLog.row(2000, null, listOf(Event(EventType.GPS_LOST, null, null))))
    }

    @Test
    fun logWritesWhileOnAndKeepsTheNewestTen() {
        val dir = tmp.newFolder("camlog")
        val old = (1..10).map { tmp.newFile("camlog/20200101-0000%02d.csv".format(it)) }
        val log = CamTrackLog(dir)
        // No file is open before sync, so this row is lost.
        log.write(1, Fix(1, 1.0, 2.0, null, null, null), emptyList())
        assertFalse(log.isOpen)

        log.sync(true, "dataset=v1")
        // A write with neither a fix nor events adds no row, which is why the file holds only the
        // row for time 3.
        log.write(2, null, emptyList())
        log.write(3, Fix(3, 1.0, 2.0, null, null, null), emptyList())
        log.sync(false, "")
        assertFalse(log.isOpen)

        val files = dir.listFiles()!!.map { it.name }.sorted()
        // Ten old files plus the new one make eleven, so the oldest by name is deleted to leave
        // ten.
        assertEquals(10, files.size)
        assertFalse(old[0].exists())
        assertTrue(old[1].exists())
        assertEquals(listOf("# dataset=v1", CamTrackLog.HEADER, "3,1.0000000,2.0000000,,,,"), dir.resolve(files.last()).readLines())
    }
}
