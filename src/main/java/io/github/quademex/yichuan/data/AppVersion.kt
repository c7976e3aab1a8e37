/*
 * Reads the leading dotted number from free text and orders versions segment by segment; parse
 * drops trailing zero segments so equal versions hold the same parts and hash.
 */
package io.github.quademex.yichuan.data

/**
 * 纯数字点分版本号的极简比较：不做 SemVer 预发布语义，点分段逐段数字比，缺段按 0 计、末尾的 0 段不影响比较。
 * 格式不识别 / 不可解析→[Companion.parse] 返 null。
 */
class AppVersion private constructor(val text: String, private val parts: List<Int>) : Comparable<AppVersion> {
    override fun compareTo(other: AppVersion): Int {
        // A missing segment counts as 0, e.g. [1,4] vs [1,4,2] compares 0 with 2 at index 2 and
        // returns -1.
        val n = maxOf(parts.size, other.parts.size)
        for (i in 0 until n) {
            val a = parts.getOrElse(i) { 0 }
            val b = other.parts.getOrElse(i) { 0 }
            if (a != b) return if (a < b) -1 else 1
        }
        return 0
    }

    override fun equals(other: Any?): Boolean = other is AppVersion && compareTo(other) == 0
    /**
     * Agrees with equals only because parse trims trailing zeros: "1.4" and "1.4.0" both hold
     * [1,4].
     */
    override fun hashCode(): Int = parts.hashCode()
    override fun toString(): String = text

    companion object {
        // 可选前导 "v"/"V" + 至少一段数字，如 "v1.4.3" 或裸点分 "1.4.3"。
        private val VERSION_RE = Regex("""^[vV]?\s*(\d+(?:\.\d+)*)""")

        /** 可识别即回（容忍 v 前缀），文本取匹配到的点分数字部分、段拆为每段数字；不认识的格式返 null。 */
        fun parse(raw: String?): AppVersion? {
            val s = raw?.trim().orEmpty()
            if (s.isEmpty()) return null
            val m = VERSION_RE.find(s) ?: return null
            // A segment too big for Int makes the whole parse null; text after the digits, as in
            // "1.2beta", is ignored.
            val nums = m.groupValues[1].split('.').map { it.toIntOrNull() ?: return null }
            val trimmed = nums.dropLastWhile { it == 0 }.ifEmpty { listOf(0) }
            return AppVersion(m.groupValues[1], trimmed)
        }
    }
}
