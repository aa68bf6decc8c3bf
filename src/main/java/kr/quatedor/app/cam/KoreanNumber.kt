package kr.quatedor.app.cam

/** 숫자를 한자어 수사로 읽는다. 150 → 백오십, 1000 → 천. */
object KoreanNumber {
    private const val DIGITS = "영일이삼사오육칠팔구"
    private val UNITS = arrayOf("", "십", "백", "천")
    private val GROUPS = arrayOf("", "만", "억")

    fun sino(n: Int): String {
        require(n >= 0) { "음수는 읽지 않습니다: $n" }
        if (n == 0) return "영"
        val out = StringBuilder()
        var group = 2
        var div = 100_000_000
        while (group >= 0) {
            val g = n / div % 10_000
            // 만 앞의 일은 읽지 않는다(일만 → 만).
            if (g > 0) out.append(if (g == 1 && group == 1) "" else four(g)).append(GROUPS[group])
            group--
            div /= 10_000
        }
        return out.toString()
    }

    /** 1..9999 — 십·백·천 앞의 일은 읽지 않는다. */
    private fun four(g: Int): String {
        val b = StringBuilder()
        var unit = 3
        var div = 1000
        while (unit >= 0) {
            val d = g / div % 10
            if (d > 0) {
                if (d > 1 || unit == 0) b.append(DIGITS[d])
                b.append(UNITS[unit])
            }
            unit--
            div /= 10
        }
        return b.toString()
    }
}
