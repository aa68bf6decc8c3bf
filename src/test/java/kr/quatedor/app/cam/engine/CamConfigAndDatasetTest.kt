/*
 * Checks the parsing layer beneath the engine: CamConfig.fromJson, CamDatasetParser.parse and the
 * MiniJson reader they rely on, including the IllegalArgumentException each throws on bad input.
 */
package kr.quatedor.app.cam.engine

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class CamConfigAndDatasetTest {

    @Test
    fun configClampsAndKeepsDefaults() {
        assertEquals(CamConfig(), CamConfig.fromJson("{}"))
        // Each key tests one rule: 45 s is capped at 30, a non-numeric closeM keeps its default,
        // and a max below the min is raised to it. A lost-hold shorter than lost-after is raised
        // to match, a fractional millisecond value is truncated, and a negative low speed is
        // lifted to 0.5.
        val c = CamConfig.fromJson("""{"approachSeconds":45,"closeM":"far","approachMinM":800,"approachMaxM":500,
            "gpsLostAfterMs":20000,"gpsLostHoldMs":10000,"releaseHoldMs":2500.7,"lowSpeedMps":-1e3}""")
        assertEquals(30.0, c.approachSeconds, 0.0)
        assertEquals(CamConfig().closeM, c.closeM, 0.0)
        assertEquals(800.0, c.approachMaxM, 0.0)
        assertEquals(20000L, c.gpsLostHoldMs)
        assertEquals(2500L, c.releaseHoldMs)
        assertEquals(0.5, c.lowSpeedMps, 0.0)
        assertThrows(IllegalArgumentException::class.java) { CamConfig.fromJson("[1]") }
        // Malformed JSON surfaces as the same IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { CamConfig.fromJson("""{"closeM":}""") }
    }

    @Test
    fun datasetParsesCamerasWithDefaults() {
        val ds = CamDatasetParser.parse("""{"version":"7.1","bounds":[37,126,38,128],"cameras":[
            {"k":"A","la":37.5,"lo":127.1,"t":3,"s":60,"y":2023,"b":45.5,"r":0.25,"f":"Y","p":"곳","d":"북동"},
            {"k":"B","la":37.6,"lo":127.2,"c":1}]}""")
        assertEquals("7.1", ds.version)
        assertEquals(Bounds(37.0, 126.0, 38.0, 128.0), ds.bounds)
        assertEquals(Camera("A", 37.5, 127.1, 3, 60, 2023, 45.5, 3, 0.25, "Y", "곳", "북동"), ds.cameras[0])
        // B gives only key, position and c; every other field takes the value shown, including
        // limit 0, null year, bearing and r, and flag ?.
        assertEquals(Camera("B", 37.6, 127.2, 1, 0, null, null, 9, null, "?", "", ""), ds.cameras[1])
        assertNull(CamDatasetParser.parse("""{"cameras":[]}""").bounds)
    }

    @Test
    fun datasetErrorsNameTheFault() {
        // Messages are in Korean and name the path of the faulty field, with cameras indexed from
        // 0.
        fun fault(text: String) = assertThrows(IllegalArgumentException::class.java) { CamDatasetParser.parse(text) }.message
        assertEquals("정본은 JSON 객체여야 합니다", fault("[]"))
        assertEquals("cameras 가 없습니다", fault("""{"version":"1"}"""))
        assertEquals("bounds 는 숫자 4개여야 합니다", fault("""{"bounds":[1,2,3],"cameras":[]}"""))
        assertEquals("cameras[1].k 없음", fault("""{"cameras":[{"k":"A","la":1,"lo":2},{"la":1,"lo":2}]}"""))
        // A quoted number is not accepted for la.
        assertEquals("cameras[0].la 없음", fault("""{"cameras":[{"k":"A","la":"37","lo":2}]}"""))
        // Syntax errors must also throw; their message is not checked.
        fault("""{"cameras":[{"k":"A",}]}""")
    }

    @Test
    fun miniJsonReadsValuesAndRefusesMalformedText() {
        assertEquals(
            mapOf("a" to listOf(1.0, -150.0, 0.5), "s" to "é\n\"/", "t" to true, "f" to false, "n" to null, "o" to emptyMap<String, Any?>()),
            MiniJson.parse(""" {"a":[1,-1.5e2,0.5],"s":"\u00e9\n\"\/","t":true,"f":false,"n":null,"o":{}} """))
        // Each string breaks one rule: empty input, trailing commas, unquoted keys, trailing text,
        // a leading zero, an unterminated string, bad escapes, a partial literal, a bare minus, a
        // missing fraction or a missing colon.
        for (bad in listOf("", "{\"a\":1,}", "[1,]", "{a:1}", "[1] x", "01", "\"open", "\"\\x\"", "\"\\u12g4\"", "tru", "-", "1.", "{\"a\" 1}")) {
            assertThrows(bad, IllegalArgumentException::class.java) { MiniJson.parse(bad) }
        }
    }
}
