/*
 * Converts a list of tracks one at a time on an IO coroutine and publishes progress, per-track
 * results and batch totals through one StateFlow. start writes the queue into state at once,
 * starts the foreground service, then launches the batch job; cancel cancels that job. Each
 * progress callback updates state and returns whether the coroutine is still active, so
 * convertTrack can stop. Once the job body has started, its finally block clears the running
 * fields, increments finishedToken and stops the service.
 */
package io.github.quademex.yichuan.view.home

import android.content.Context
import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/** 转换宿主：跨 app 生命周期把音轨逐个转换。 */
object ConversionRunner {
    private const val TAG = "Convert"

    /**
     * Snapshot read by the UI. Worked example for overallFraction: batchBytes 200, batchDoneBytes
     * 100, readBytes 50 gives 0.75.
     */
    data class State(
        val runningPath: String? = null,          // 正在转换的音轨 key（非 null 即转换中）
        val queued: Set<String> = emptySet(),     // 等待转换的音轨 key（本批未开始）
        val readBytes: Long = 0L,                 // 当前音轨已读字节
        val totalBytes: Long = -1L,               // 当前音轨总字节，-1 不定
        val speedMbPerSec: Double = 0.0,          // 当前音轨转换速度
        val batchCount: Int = 0,                  // 本批总计音轨数
        val batchDoneCount: Int = 0,              // 本批已完成音轨数
        val batchBytes: Long = 0L,                // 本批总字节
        val batchDoneBytes: Long = 0L,            // 本批已完成部分累计字节
        val results: Map<String, ConvertResult> = emptyMap(),
        val finishedToken: Int = 0,               // 每批结束 +1
    ) {
        /**
         * Running depends only on runningPath, so queued can be empty while the last track
         * converts.
         */
        val isRunning get() = runningPath != null

        /** 本批聚合进度 0..1（已完成字节 + 当前文件已读 / 本批总字节，近似）。 */
        val overallFraction: Float
            get() = if (batchBytes <= 0) 0f
            else ((batchDoneBytes + readBytes).toFloat() / batchBytes).coerceIn(0f, 1f)
    }

    /**
     * Every write goes through update, so progress callbacks and start never overwrite each
     * other's fields.
     */
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * SupervisorJob keeps the scope usable after a batch fails, so later calls to start can still
     * launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    /**
     * 逐个转换。中途取消 → [cancel]；进度经 [state] 暴露。
     * 启停前台服务（全部转换完成后自动停）。
     */
    fun start(context: Context, tracks: List<Track>) {
        // A start while a batch is still active is dropped, not queued.
        if (tracks.isEmpty() || job?.isActive == true) return
        // The application context is held so the long-running job does not keep an Activity alive.
        val app = context.applicationContext
        // 先同步写入等待队列与首项进度，UI 立刻可见
        _state.update {
            // For tracks A (10 bytes) and B (30 bytes): runningPath A, queued {B}, totalBytes 10,
            // batchBytes 40. Results from earlier batches are kept here.
            it.copy(
                runningPath = tracks.first().key,
                queued = tracks.map { t -> t.key }.toSet() - tracks.first().key,
                readBytes = 0L, totalBytes = tracks.first().bytes, speedMbPerSec = 0.0,
                batchCount = tracks.size, batchDoneCount = 0,
                batchBytes = tracks.sumOf { t -> t.bytes }, batchDoneBytes = 0L,
            )
        }
        try {
            ConversionService.start(app)   // 启前台服务，失败则清空状态并放弃
        } catch (e: Throwable) {
            Log.w(TAG, "ConversionService.start failed", e)
            // Unlike the finally block, this reset leaves finishedToken alone, so the UI sees no
            // batch end.
            _state.update {
                it.copy(
                    runningPath = null, queued = emptySet(),
                    readBytes = 0L, totalBytes = 0L, speedMbPerSec = 0.0,
                    batchCount = 0, batchDoneCount = 0, batchBytes = 0L, batchDoneBytes = 0L,
                )
            }
            // No job was launched, so no finally block runs and stop is not called.
            return
        }
        // ATOMIC: a batch cancelled before it got a thread still runs, so its finally ends it.
        job = scope.launch(start = CoroutineStart.ATOMIC) {
            try {
                for (t in tracks) {
                    val key = t.key
                    _state.update {
                        // Removes any earlier result for this key, so a rerun track shows no stale
                        // outcome while it converts.
                        it.copy(
                            runningPath = key, queued = it.queued - key,
                            readBytes = 0L, totalBytes = t.bytes, speedMbPerSec = 0.0,
                            results = it.results - key,
                        )
                    }
                    val startMs = System.currentTimeMillis()
                    try {
                        val result = convertTrack(app, t) { read, total ->
                            _state.update {
                                val elapsed = System.currentTimeMillis() - startMs
                                // Speed is only recomputed after 500 ms. Example: 50 MiB read in
                                // 2000 ms gives 25 MB/s.
                                val speed = if (elapsed > 500) {
                                    read / 1024.0 / 1024.0 / (elapsed / 1000.0)
                                } else it.speedMbPerSec
                                it.copy(readBytes = read, totalBytes = total, speedMbPerSec = speed)
                            }
                            // Returning false after cancellation lets convertTrack stop reading.
                            isActive
                        }
                        _state.update { it.copy(results = it.results + (key to result)) }
                    } catch (ce: CancellationException) {
                        // Records a failed result, then rethrows so the loop ends and the finally
                        // block runs.
                        _state.update { it.copy(results = it.results + (key to ConvertResult.Failed("已取消，半个文件已删除"))) }
                        throw ce
                    }
                    _state.update {
                        // Adds the track's planned size, not readBytes, so batch progress stays on
                        // the sizes summed in start.
                        val newBatchDone = it.batchDoneBytes + t.bytes
                        it.copy(batchDoneCount = it.batchDoneCount + 1, batchDoneBytes = newBatchDone)
                    }
                }
            } finally {
                // Totals, speed and batch counts stay as they are, so the UI can still show the
                // finished batch.
                _state.update {
                    // finishedToken 递增，通知 UI 本批结束
                    it.copy(
                        runningPath = null, queued = emptySet(),
                        readBytes = 0L,
                        finishedToken = it.finishedToken + 1,
                    )
                }
                ConversionService.stop(app)   // 跟随转换完成停服务，不常驻
            }
        }
    }

    fun cancel() {
        // Does nothing when no batch has been started.
        job?.cancel()
    }
}
