package io.github.quademex.yichuan.data

/**
 * 一版的 release notes，由若干 [sections] 组成。
 */
data class ReleaseNotes(val sections: List<NotesSection>) {
    /**
     * True only with zero sections; sections that are themselves empty still count.
     */
    fun isEmpty(): Boolean = sections.isEmpty()
}
