/*
 * Turns a raw Release body into sections of plain text lines. parseReleaseNotes first strips HTML
 * comments, then walks each line: blank, rule and fence lines are skipped, a heading closes the
 * current section and names the next, and other lines lose list markers and inline marks before
 * joining it.
 */
package io.github.quademex.yichuan.data

/**
 * 一版的 release notes，由若干 [sections] 组成。
 */
data class ReleaseNotes(val sections: List<NotesSection>) {
    fun isEmpty(): Boolean = sections.isEmpty()
}

// GitHub Release body 可能含 HTML 注释、代码围栏、内联代码 / 链接 / 粗体等行内标记。
// 只对通用 Markdown 语法剥壳，不做 HTML 网页适配。

private val BULLET_PREFIXES = listOf("- ", "* ", "+ ", "• ", "· ")
private val BULLET_MARKS = charArrayOf('-', '*', '+', '•', '·')
/**
 * Accepts "1. " or "2) " with following space, or "3、" with optional space, so "12) foo" leaves
 * "foo".
 */
private val ORDERED_PREFIX = Regex("""^\d+(?:[.)]\s+|、\s*)""")
private val LINK_RE = Regex("""!?\[([^\]]*)]\([^)]*\)""")
private val CODE_SPAN_RE = Regex("`([^`]*)`")
private val BOLD_STAR_RE = Regex("""\*\*(.+?)\*\*""")
private val BOLD_UNDERSCORE_RE = Regex("__(.+?)__")

/**
 * Keeps the text between comments, so "a<!--x-->b" yields "ab".
 */
private fun stripHtmlComments(raw: String): String {
    if ("<!--" !in raw) return raw
    val out = StringBuilder(raw.length)
    var i = 0
    while (i < raw.length) {
        val open = raw.indexOf("<!--", i)
        if (open < 0) {
            out.appendRange(raw, i, raw.length)
            break
        }
        out.appendRange(raw, i, open)
        val close = raw.indexOf("-->", open + 4)
        if (close < 0) break // 注释未闭合：弃掉余下，已产出的内容照常返回
        i = close + 3
    }
    return out.toString()
}

/**
 * After dropping spaces and tabs, it needs at least three copies of one mark: "- - -" counts,
 * "-*-" does not.
 */
private fun isHorizontalRule(line: String): Boolean {
    val s = line.filterNot { it == ' ' || it == '\t' }
    if (s.length < 3) return false
    val mark = s[0]
    return (mark == '-' || mark == '*' || mark == '_') && s.all { it == mark }
}

private fun isCodeFence(line: String): Boolean =
    line.startsWith("```") || line.startsWith("~~~")

private fun headingTextOf(line: String): String? {
    if (!line.startsWith("#")) return null
    val text = line.trimStart('#').trim()
    return text.ifEmpty { null }
}

private fun bulletBodyOf(line: String): String? {
    for (p in BULLET_PREFIXES) {
        if (line.startsWith(p)) return line.substring(p.length)
    }
    if (line.length == 1 && line[0] in BULLET_MARKS) return ""
    val m = ORDERED_PREFIX.find(line)
    return if (m != null) line.substring(m.value.length) else null
}

/**
 * Links go first, so "[`x`](u)" becomes "`x`" and then "x".
 */
private fun cleanInline(text: String): String =
    text
        .replace(LINK_RE, "$1")
        .replace(CODE_SPAN_RE, "$1")
        .replace(BOLD_STAR_RE, "$1")
        .replace(BOLD_UNDERSCORE_RE, "$1")
        .trim()

fun parseReleaseNotes(raw: String?): ReleaseNotes {
    val body = stripHtmlComments(raw.orEmpty())
    if (body.isBlank()) return ReleaseNotes(emptyList())

    val sections = mutableListOf<NotesSection>()
    var heading: String? = null
    var lines = mutableListOf<String>()
    // Emits only when lines were gathered, so a heading with no lines after it leaves no section.
    fun flush() {
        if (lines.isNotEmpty()) {
            sections += NotesSection(heading, lines.toList())
            lines = mutableListOf()
        }
    }

    // A CRLF pair yields an extra empty piece, which the blank check drops.
    for (rawLine in body.split('\r', '\n')) {
        val trimmed = rawLine.trim()
        // Only the fence lines are dropped; text inside a fenced block is still kept.
        if (trimmed.isEmpty() || isHorizontalRule(trimmed) || isCodeFence(trimmed)) continue
        val h = headingTextOf(trimmed)
        if (h != null) {
            flush()
            heading = h
            continue
        }
        val item = bulletBodyOf(trimmed) ?: trimmed
        val cleaned = cleanInline(item)
        if (cleaned.isEmpty()) continue
        lines += cleaned
    }
    flush()
    return ReleaseNotes(sections)
}
