/*
 * Holds an immutable snapshot of one download's settings, progress and outcome, plus derived
 * progress helpers.
 */
package io.github.quademex.yichuan.data

/** 一个下载任务。 */
data class DownloadTask(
    val id: String,
    val url: String,
    val fileName: String,
    val mime: String,
    val total: Long,
    val done: Long,
    val status: Status,
    val threads: Int,
    val mirror: Boolean = false,      // 是否走镜像源
    val directFirst: Boolean = false, // 直连优先、镜像兜底
    val error: String = "",
    val savedName: String = "",
    val savedUri: String = "",
    val speedMbPerSec: Double = 0.0,
) {
    enum class Status { RUNNING, PAUSED, DONE, FAILED }
    /**
     * A zero or negative total gives 0. Otherwise done 50 of 200 gives 0.25, and a done value
     * above the total is clamped to 1.
     */
    val fraction: Float get() = if (total > 0) (done.toDouble() / total).toFloat().coerceIn(0f, 1f) else 0f
    val finished: Boolean get() = status == Status.DONE
}
