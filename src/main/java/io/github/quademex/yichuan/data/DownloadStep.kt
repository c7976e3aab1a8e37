package io.github.quademex.yichuan.data

/** 一次下载的分步结果（每步标题/耗时/原因）。 */
data class DownloadStep(val name: String, val ok: Boolean, val detail: String, val elapsedMs: Long)
