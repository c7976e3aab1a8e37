package io.github.quademex.yichuan.view.settings

import io.github.quademex.yichuan.data.ReleaseNotes

/** 单个 Release 历史条目。 */
data class HistoryEntry(
    val tag: String,
    val name: String,
    val publishedAt: String,
    val prerelease: Boolean,
    val notes: ReleaseNotes,
)
