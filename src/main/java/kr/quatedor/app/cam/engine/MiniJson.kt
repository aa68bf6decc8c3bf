package kr.quatedor.app.cam.engine

/**
 * 작은 JSON 파서. 객체는 Map, 배열은 List, 숫자는 모두 Double, 그 밖에 String·Boolean·null.
 * 형식이 틀리면 IllegalArgumentException 을 던진다.
 */
object MiniJson {

    fun parse(text: String): Any? {
        val p = Parser(text)
        val value = p.value()
        p.skipWs()
        if (p.i != text.length) p.fail("끝에 남는 글자")
        return value
    }

    private class Parser(val s: String) {
        var i = 0

        fun fail(what: String): Nothing = throw IllegalArgumentException("JSON $i: $what")

        fun skipWs() {
            while (i < s.length && s[i] in " \t\r\n") i++
        }

        fun value(): Any? {
            skipWs()
            if (i >= s.length) fail("값이 없음")
            return when (val c = s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> str()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> if (c == '-' || c in '0'..'9') num() else fail("뜻밖의 글자 '$c'")
            }
        }

        private fun word(w: String, v: Any?): Any? {
            if (!s.startsWith(w, i)) fail("$w 이 아님")
            i += w.length
            return v
        }

        private fun obj(): Map<String, Any?> {
            val m = LinkedHashMap<String, Any?>()
            i++
            skipWs()
            if (i < s.length && s[i] == '}') { i++; return m }
            while (true) {
                skipWs()
                if (i >= s.length || s[i] != '"') fail("키가 없음")
                val k = str()
                skipWs()
                if (i >= s.length || s[i] != ':') fail("':' 가 없음")
                i++
                m[k] = value()
                skipWs()
                when (s.getOrNull(i++)) {
                    ',' -> continue
                    '}' -> return m
                    else -> fail("',' 또는 '}' 가 없음")
                }
            }
        }

        private fun arr(): List<Any?> {
            val l = ArrayList<Any?>()
            i++
            skipWs()
            if (i < s.length && s[i] == ']') { i++; return l }
            while (true) {
                l += value()
                skipWs()
                when (s.getOrNull(i++)) {
                    ',' -> continue
                    ']' -> return l
                    else -> fail("',' 또는 ']' 가 없음")
                }
            }
        }

        private fun str(): String {
            val b = StringBuilder()
            i++
            while (true) {
                if (i >= s.length) fail("문자열이 닫히지 않음")
                val c = s[i++]
                when {
                    c == '"' -> return b.toString()
                    c < ' ' -> fail("문자열 안의 제어 문자")
                    c != '\\' -> b.append(c)
                    else -> when (s.getOrNull(i++)) {
                        '"' -> b.append('"')
                        '\\' -> b.append('\\')
                        '/' -> b.append('/')
                        'b' -> b.append('\b')
                        'f' -> b.append('\u000C')
                        'n' -> b.append('\n')
                        'r' -> b.append('\r')
                        't' -> b.append('\t')
                        'u' -> {
                            val hex = s.substring(i, minOf(i + 4, s.length))
                            val code = hex.takeIf { h -> h.length == 4 && h.all { it.isLetterOrDigit() } }
                                ?.toIntOrNull(16) ?: fail("\\u 뒤가 16진수 4자리가 아님")
                            b.append(code.toChar())
                            i += 4
                        }
                        else -> fail("알 수 없는 이스케이프")
                    }
                }
            }
        }

        private val NUMBER = Regex("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")

        private fun num(): Double {
            val m = NUMBER.matchAt(s, i) ?: fail("숫자 형식")
            i = m.range.last + 1
            return m.value.toDouble()
        }
    }
}
