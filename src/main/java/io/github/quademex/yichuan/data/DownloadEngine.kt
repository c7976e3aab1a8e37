/*
 * Downloads a URL of known length into a preallocated temp file by splitting it into closed byte
 * ranges that are fetched concurrently on daemon threads, each thread writing at its own file
 * offset. run decides whether to resume a saved plan or build a new one with freshPlan, then
 * downloadAll starts one thread per segment and polls progress on the calling thread, cancelling
 * the whole job if progress stalls. downloadSegment handles HTTP and retries for a single range
 * and advances only that segment's done counter; the poller sums these counters. The plan is
 * written to the state file before and after the workers run, and readPlan restores it so that a
 * later call fetches only the missing bytes. Cancellation goes through a Run object, whose set of
 * live connections lets cancel unblock pending reads.
 */
package io.github.quademex.yichuan.data

import android.util.Log
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

/**
 * 本地多线程分段下载引擎。
 *
 * 取舍：**不引入**任何网络库/下载器依赖，用 HttpURLConnection 自实现分段：
 *  - 文件总长由调用方通过 [Request.total] 给出；
 *  - 按 [Request.segments] / [Request.minSegment] 划分区间，[start,end] Range 并发拉取，写入同一临时文件的
 *    对应偏移（RandomAccessFile.seek），互不覆盖；
 *  - 单段超时/断流/可重试的 HTTP 错误 → 该段重试（指数退避，最多 MAX_ATTEMPTS 次），重试仍失败
 *    → 整任务失败，已下完的段保留，[Plan] 状态落盘，重跑时从缺失段断点续传；
 *  - 进度回调按 [PROGRESS_INTERVAL_MS] 节拍采样总字节；
 *  - [Plan] 序列化到 state 文件，下次 [run] 读出来只补缺失段；
 *  - 服务端忽略 Range 回 200（整包）时 → 返回 [Kind.RANGE_UNSUPPORTED]，
 *    由调用方引导非分段单连接兜底，**不完成半截任务**。
 */
object DownloadEngine {

    private const val TAG = "DownloadEngine"
    /**
     * Written as the first line of the state file; readPlan rejects any file whose first line
     * differs, so changing this value discards every saved plan.
     */
    private const val STATE_VERSION = 1

    /** 读缓冲大小。 */
    const val BUFFER_SIZE = 64 * 1024
    /** 建连超时。 */
    const val CONNECT_TIMEOUT_MS = 10_000
    /** 读超时=断流判定。 */
    const val READ_TIMEOUT_MS = 15_000
    /** 段内重试上限（含首次，即最多再重连 2 次）。 */
    const val MAX_ATTEMPTS = 3
    /** 整任务 doneBytes 长时间不推进 → 卡住判定（首字节未到用更紧的阈值）。 */
    const val STALL_TIMEOUT_MS = 12_000L
    /**
     * The poller uses this instead of STALL_TIMEOUT_MS only while the whole plan's doneBytes is 0,
     * so a resumed plan with saved bytes always gets the longer limit.
     */
    const val ZERO_STALL_TIMEOUT_MS = 6_000L
    /** 进度采样与回调节拍。 */
    private const val PROGRESS_INTERVAL_MS = 120L

    /**
     * 一个分段的可变状态。[done] 是该段已落盘字节数（相对 [start] 的偏移量）。
     * 持久化时 start/end/done 都写，重跑以 start+done 为下一次连接的 Range 起点。
     */
    class Segment(val start: Long, val end: Long) {
        /**
         * Volatile because the segment's own thread writes it while the poller reads it through
         * Plan.doneBytes; the non-atomic += is safe only because each segment has a single writer
         * thread.
         */
        @Volatile var done: Long = 0L
        /**
         * end is inclusive, so a segment [0, 99] has length 100.
         */
        val length: Long get() = end - start + 1L
        val finished: Boolean get() = done >= length
    }

    /** 整个下载任务的分段计划 + 落盘状态。 */
    class Plan(
        val key: String,
        val total: Long,
        val segments: List<Segment>,
    ) {
        /**
         * Recomputed on every read from the volatile counters, so while the workers run it is a
         * snapshot that may lag.
         */
        val doneBytes: Long get() = segments.sumOf { it.done }
        val finished: Boolean get() = segments.all { it.finished }
        /**
         * A total of zero or less yields 0 instead of dividing by zero.
         */
        val fraction: Float
            get() = if (total <= 0) 0f else (doneBytes.toFloat() / total).coerceIn(0f, 1f)
    }

    /** 一次下载调用的入参。 */
    class Request(
        val url: String,
        /** 临时文件：引擎按段落写。 */
        val partFile: File,
        /** 状态文件（纯文本行）。null = 不落盘。 */
        val stateFile: File?,
        /** 期望总长（0/负数 = 拿不到 → 引擎不敢分段）。 */
        val total: Long,
        /** 目标分段数（最大值；并发拉取的窗口）。 */
        val segments: Int,
        val headers: Map<String, String> = emptyMap(),
        /** 计划校验键；与 state 文件里的 key 对不上 = 弃旧重来。 */
        val key: String = "",
        /** 分段最小长度：段数不超过 total / minSegment（至少 1 段）。 */
        val minSegment: Long = DEFAULT_MIN_SEGMENT,
    )

    /** 默认最小分段 4MB——小于这个就当整文件一段，省得小文件白费线程。 */
    const val DEFAULT_MIN_SEGMENT = 4L * 1024 * 1024

    /** 失败语义：让调用方区分“该降级兜底”还是“网络抖了”。 */
    sealed interface Result {
        data object Complete : Result
        data object Cancelled : Result
        /** [kind]=RANGE_UNSUPPORTED → 调用方走非分段单连接兜底；其他 → 已断点落盘，可重试。 */
        data class Failed(val kind: Kind, val detail: String) : Result
    }

    enum class Kind {
        /** 网络/超时/断流/HTTP 错误 —— 可断点续传后重跑。 */
        NETWORK,
        /** 磁盘/IO。 */
        DISK,
        /** 服务端忽略/不支持 Range 并回 200 整包 —— 引导非分段单连接兜底。 */
        RANGE_UNSUPPORTED,
        /** 404 —— 资源不存在，不重试。 */
        NOT_FOUND,
    }

    /** 取消句柄：调用方持有并调 [cancel]，引擎感知后中止所有线程并断 socket。 */
    class Run {
        /**
         * Only cancel ever sets this to false, and nothing resets it, so a Run cannot be reused
         * after cancellation.
         */
        @Volatile private var active = true
        internal val isActive: Boolean get() = active
        /**
         * The flag is cleared first so worker loops stop. The set is copied under its own lock,
         * because a synchronizedSet must be iterated under its lock, and the connections are
         * disconnected outside that lock.
         */
        fun cancel() {
            active = false
            val snapshot = synchronized(connections) { connections.toList() }
            for (c in snapshot) {
                runCatching { c.disconnect() }
            }
        }
        /** 当前在途的全部连接（任一段线程都可能在连接/阻塞读），取消时一起断开解阻塞。 */
        internal val connections: MutableSet<HttpURLConnection> =
            Collections.synchronizedSet(mutableSetOf())
    }

    /** 把请求拆成首次 [Plan]：区间 end 闭区间，最后一段吃掉余数。 */
    fun freshPlan(request: Request): Plan {
        val maxSegs = request.segments.coerceAtLeast(1).toLong()
        val minSeg = request.minSegment.coerceAtLeast(1L)
        // Example: total 10, segments 3, minSegment 1 gives 10 coerced to 3 segments with segLen
        // 3, producing [0,2], [3,5] and [6,9]. A total below minSegment gives a quotient of 0,
        // which becomes 1 segment.
        val segs = (request.total / minSeg).coerceIn(1L, maxSegs).toInt()
        val segLen = request.total / segs
        val segments = MutableList(segs) { i ->
            val s = i * segLen
            val e = if (i == segs - 1) request.total - 1 else s + segLen - 1
            Segment(s, e)
        }
        return Plan(request.key, request.total, segments)
    }

    /**
     * 执行下载：先读 state 文件判断续传还是重来，再并发把缺失段拉进 partFile 的对应偏移。
     * 每个段线程各自打开 RandomAccessFile 写自己负责的区间，只推进自己的 [Segment.done]；
     * 计划由调用线程统一落盘。看门狗据总进度判定卡住并整任务取消。
     */
    fun run(
        request: Request,
        run: Run = Run(),
        plan: Plan? = null,
        onProgress: (doneBytes: Long, totalBytes: Long, instantMbps: Double) -> Unit,
    ): Result {
        // Without a known length the file cannot be preallocated or split, so the caller is sent
        // to the single-connection path.
        if (request.total <= 0) return Result.Failed(Kind.RANGE_UNSUPPORTED, "没拿到总长")
        // A failed mkdirs is not checked here; it shows up when the RandomAccessFile is opened
        // below, as a DISK failure.
        request.partFile.parentFile?.mkdirs()

        // 调用方已给出 plan 时直接复用，避免重读 state；否则读盘，total 对不上就重置。
        var current = plan ?: readPlan(request)
        // readPlan already filters on total, so this check matters mainly for a plan passed in by
        // the caller.
        if (current != null && current.total != request.total) {
            Log.w(TAG, "run: plan total ${current.total} != ${request.total}, discard")
            current = null
        }
        // A plan's done counts are only meaningful if the part file still has the exact
        // preallocated length; otherwise the plan would claim bytes that are not on disk.
        if (current != null && (
                !request.partFile.isFile || request.partFile.length() != request.total)) {
            // plan 在，但文件不在或长度对不上：重来。
            Log.w(TAG, "run: plan found but part unusable, restart")
            current = null
        }
        if (current == null) {
            // 重置：清掉旧临时文件，按当前 total 写一份新计划并预分配。
            request.partFile.delete()
            val fresh = freshPlan(request)
            try {
                // Preallocating to total lets every thread seek anywhere in the file, and it makes
                // the length check above pass on the next run.
                RandomAccessFile(request.partFile, "rw").use { it.setLength(request.total) }
            } catch (e: IOException) {
                return Result.Failed(Kind.DISK, "无法创建临时文件")
            }
            Log.i(TAG, "run: fresh segments=${fresh.segments.size} total=${request.total}")
            // Progress reaches the state file only here and again after the workers finish, so a
            // process killed mid-run resumes from the counts recorded at this point.
            writePlan(request, fresh)
            return downloadAll(request, fresh, run, onProgress)
        }
        Log.i(TAG, "run: resume segments=${current.segments.size} done=${current.doneBytes}")
        writePlan(request, current)
        return downloadAll(request, current, run, onProgress)
    }

    /**
     * Starts one thread per segment, samples progress until they end, then picks a single outcome
     * in this order: cancelled, Range ignored, stalled, first recorded failure, incomplete, sync
     * failure, byte mismatch, complete.
     */
    private fun downloadAll(
        request: Request,
        plan: Plan,
        run: Run,
        onProgress: (Long, Long, Double) -> Unit,
    ): Result {
        // 多个工作线程可能同时探测到 200=Range 被忽略；用原子标记汇总。
        val rangeUnsupported = AtomicBoolean(false)
        // 全线程最终的失败集合（多个线程同时失败时不丢任何一份诊断）。
        val failures = Collections.synchronizedList(mutableListOf<Result.Failed>())

        // Every segment gets a thread, finished or not, and each one receives the full segment
        // count as its concurrency, so a resumed multi-segment plan never takes the single-segment
        // 200 path.
        val threads = plan.segments.map { seg ->
            thread(
                name = "yichuan-seg-${seg.start}",
                isDaemon = true,
            ) {
                try {
                    if (seg.finished) return@thread
                    // 每个线程只写自己负责的那段，互不共享文件句柄与 seek 指针。
                    val failed = downloadSegment(request, seg, run, rangeUnsupported, plan.segments.size)
                    if (failed != null) failures.add(failed)
                    // 不在这里写状态，由外层统一落盘。
                } catch (e: InterruptedException) {
                    // 收尾超时的主动打断会走到这里，按网络失败记下。
                    Thread.currentThread().interrupt()
                    failures.add(Result.Failed(Kind.NETWORK, "被中断"))
                } catch (e: Throwable) {
                    // During cancellation, disconnected sockets throw here, so the log is skipped
                    // to avoid noise; the failure is still recorded but is overridden by the
                    // Cancelled outcome.
                    if (run.isActive) Log.w(TAG, "segment failed ${e.javaClass.simpleName}: ${e.message}")
                    failures.add(Result.Failed(Kind.NETWORK, "连接被断开"))
                }
            }
        }

        // lastDone and lastProgressAt track stalls, lastTick paces callbacks, and lastSpeedAt and
        // lastBytes hold the start of the speed window.
        var lastProgressAt = System.currentTimeMillis()
        var lastDone = plan.doneBytes
        var lastTick = lastProgressAt
        var lastSpeedAt = lastTick
        var lastBytes = lastDone
        var speed = 0.0
        var stalled = false
        // 等所有分段结束（或整任务被取消）：按 120ms 节拍采样，看字节是否推进。
        while (threads.any { it.isAlive }) {
            try {
                Thread.sleep(PROGRESS_INTERVAL_MS)
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                break
            }
            if (!run.isActive) {
                // 外部取消：断开所有在途连接，让阻塞读失败返回。
                run.cancel()
                break
            }
            val now = System.currentTimeMillis()
            val done = plan.doneBytes
            // 卡住判定：doneBytes 长时间不推进即整任务取消；首字节未到用更紧阈值。
            val zeroStall = done == 0L
            val stallLimit = if (zeroStall) ZERO_STALL_TIMEOUT_MS else STALL_TIMEOUT_MS
            if (done != lastDone) {
                lastDone = done
                lastProgressAt = now
            } else if (now - lastProgressAt > stallLimit) {
                Log.w(TAG, "stalled ${stallLimit}ms at $done/${request.total}")
                // cancel makes run inactive, which is why the outcome check further down also
                // tests the stalled flag.
                run.cancel()
                stalled = true
                break
            }
            // 速度滑窗（≥1s 算一次，防毛刺）。
            if (now - lastTick >= PROGRESS_INTERVAL_MS) {
                val dt = (now - lastSpeedAt).toDouble() / 1000.0
                if (dt >= 1.0) {
                    speed = ((done - lastBytes) / 1024.0 / 1024.0) / dt
                    lastBytes = done
                    lastSpeedAt = now
                }
                onProgress(done, request.total, speed)
                lastTick = now
            }
        }
        // 等所有线程落地；这里最多等 3s，不无限等。
        val deadline = System.currentTimeMillis() + 3000
        for (t in threads) {
            val left = deadline - System.currentTimeMillis()
            if (left > 0) t.join(left)
        }
        // 收尾超时：仍有线程在跑时主动 interrupt，防残留线程累积抢带宽与句柄。
        val stillAlive = threads.count { it.isAlive }
        if (stillAlive > 0) {
            Log.w(TAG, "收尾超时：$stillAlive 条段线程仍在运行，主动打断")
            // An interrupt ends a backoff sleep, and the thread's InterruptedException handler
            // records a NETWORK failure if one escapes.
            threads.forEach { if (it.isAlive) it.interrupt() }
            val finalDeadline = System.currentTimeMillis() + 1000
            for (t in threads) {
                val left = finalDeadline - System.currentTimeMillis()
                if (t.isAlive && left > 0) t.join(left)
            }
        }

        // 收尾落盘一次，记下最后的 doneBytes。
        writePlan(request, plan)
        // Checked before every other outcome: once the run is inactive (and not by a stall), the
        // result is Cancelled whatever the failures list holds.
        if (!run.isActive && !stalled) {
            Log.i(TAG, "cancelled at read=${plan.doneBytes} total=${request.total}")
            return Result.Cancelled
        }
        // 任一段发现服务端忽略 Range → 整任务 RANGE_UNSUPPORTED 让调用方走非分段兜底。
        if (rangeUnsupported.get()) {
            Log.w(TAG, "server ignored Range, caller should fall back to single connection")
            return Result.Failed(Kind.RANGE_UNSUPPORTED, "分段请求回了 200 整包")
        }
        if (stalled) return Result.Failed(Kind.NETWORK, "下载卡住")
        // Only the first failure added is returned; which one that is depends on thread timing,
        // and the rest are dropped.
        val failed = failures.firstOrNull()
        if (failed != null) {
            Log.w(TAG, "failed kind=${failed.kind} detail=${failed.detail}")
            return failed
        }
        // 兜底：没有失败记录但仍有段没下完——按"未完成"报，不把半截文件交上去。
        if (!plan.finished) {
            Log.w(TAG, "incomplete done=${plan.doneBytes} total=${request.total}")
            return Result.Failed(Kind.NETWORK, "分段没下完")
        }
        // 持久化一次，保证最后写入落盘。
        try {
            // Opens a new handle just to flush the file to storage; every worker handle is already
            // closed by this point.
            RandomAccessFile(request.partFile, "rw").use { it.fd.sync() }
        } catch (e: IOException) {
            return Result.Failed(Kind.DISK, "同步临时文件失败")
        }
        // 二次核对：字节数对得上才交上去，否则报磁盘失败。
        if (plan.doneBytes != request.total) {
            Log.w(TAG, "bytes mismatch done=${plan.doneBytes} total=${request.total}")
            return Result.Failed(Kind.DISK, "分段字节数不足")
        }
        return Result.Complete
    }

    /** 下单个缺失段。返回 null = 完成、取消或已标记 Range 被忽略；非空 = 终态失败。 */
    private fun downloadSegment(
        request: Request,
        seg: Segment,
        run: Run,
        rangeIgnored: AtomicBoolean,
        concurrency: Int,
    ): Result.Failed? {
        for (attempt in 1..MAX_ATTEMPTS) {
            if (!run.isActive) return null
            // 每次重试都重新拼 Range：起点以当前已落盘字节为准（断点续传的关键）。
            val from = seg.start + seg.done
            // The segment is already full.
            if (from > seg.end) return null
            var conn: HttpURLConnection? = null
            try {
                val c = (URL(request.url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "GET"
                    for ((k, v) in request.headers) setRequestProperty(k, v)
                    // The Range end is inclusive, which matches Segment's closed interval.
                    setRequestProperty("Range", "bytes=$from-${seg.end}")
                    connectTimeout = CONNECT_TIMEOUT_MS
                    readTimeout = READ_TIMEOUT_MS
                    instanceFollowRedirects = true
                }
                conn = c
                // 建连前即登记：取消时能断开"已建连未读首字节"的在途连接。
                run.connections.add(c)
                when (val code = c.responseCode) {
                    206 -> Unit
                    200 -> {
                        // 服务端回了整包：若请求就是 [0, end] 且只有 1 段，数据流天然对应文件头，
                        // 直接按偏移写即可；否则不信它，触发降级兜底。
                        if (from == 0L && seg.start == 0L && concurrency == 1) {
                            Log.i(TAG, "segment got 200 from 0 with single segment, accept stream")
                        } else {
                            Log.w(TAG, "segment got 200 (Range ignored) from=$from concurrency=$concurrency")
                            // Returns null rather than a failure; the shared flag makes the final
                            // outcome RANGE_UNSUPPORTED while the other threads run to completion.
                            rangeIgnored.set(true)
                            run.connections.remove(c)
                            c.disconnect()
                            return null
                        }
                    }
                    416 -> {
                        // 起点恰好越过段尾 = 该段已写满，当已完成；否则按源不支持断点续传失败。
                        if (from == seg.end + 1L) {
                            seg.done = seg.length
                            run.connections.remove(c)
                            c.disconnect()
                            return null
                        }
                        Log.w(TAG, "segment 416 at from=$from expected end=${seg.end}")
                        run.connections.remove(c)
                        c.disconnect()
                        return Result.Failed(Kind.NETWORK, "源不支持断点续传")
                    }
                    404 -> {
                        run.connections.remove(c)
                        c.disconnect()
                        return Result.Failed(Kind.NOT_FOUND, "HTTP 404")
                    }
                    else -> {
                        Log.w(TAG, "segment HTTP $code from=$from attempt=$attempt")
                        // Only 5xx, 429 and 408 are retried; for example, a 403 fails at once. A
                        // retryable code on the last attempt backs off, then falls through to the
                        // exhausted-retries result.
                        if (code !in 500..599 && code != 429 && code != 408) {
                            val f = Result.Failed(Kind.NETWORK, "HTTP $code")
                            run.connections.remove(c)
                            c.disconnect()
                            return f
                        }
                        backoff(attempt)
                        run.connections.remove(c)
                        c.disconnect()
                        continue
                    }
                }
                // 206 与被接受的 200 都从 from 偏移写入临时文件。
                val out: RandomAccessFile
                try {
                    // Each attempt opens its own handle, so no seek position is shared between
                    // threads or between retries.
                    out = RandomAccessFile(request.partFile, "rw")
                    out.seek(from)
                } catch (e: IOException) {
                    run.connections.remove(c)
                    c.disconnect()
                    return Result.Failed(Kind.DISK, "无法写入临时文件")
                }
                val buf = ByteArray(BUFFER_SIZE)
                var cancelled = false
                var writeFailed = false
                out.use { file ->
                    c.inputStream.use { input ->
                        while (true) {
                            if (!run.isActive) {
                                cancelled = true
                                break
                            }
                            val read = input.read(buf)
                            if (read < 0) break                      // 服务端主动收尾：段可能没读满，由 finished 判定
                            // Example: segment [0, 99] with done 90 that reads 64 bytes gets a
                            // capacity of 10, so it writes 10 bytes and stops because n < read.
                            val capacity = seg.end - (seg.start + seg.done) + 1L
                            if (capacity <= 0) break
                            val n = minOf(read.toLong(), capacity).toInt()
                            try {
                                file.write(buf, 0, n)
                            } catch (e: IOException) {
                                // 磁盘写失败：直接终态失败，不靠网络重试兜。
                                writeFailed = true
                                break
                            }
                            // done advances only after a successful write, so the next Range start
                            // never skips bytes that were not written.
                            seg.done += n.toLong()
                            if (n < read) break
                        }
                    }
                }
                if (writeFailed) {
                    run.connections.remove(c)
                    c.disconnect()
                    return Result.Failed(Kind.DISK, "写入临时文件失败")
                }
                if (cancelled) {
                    run.connections.remove(c)
                    c.disconnect()
                    return null
                }
                if (seg.finished) {
                    run.connections.remove(c)
                    c.disconnect()
                    return null
                }
                // Reached after EOF before the segment was full; this retries from the new done,
                // and this attempt counts toward MAX_ATTEMPTS.
                Log.w(TAG, "segment ended early done=${seg.done}/${seg.length}")
                if (attempt >= MAX_ATTEMPTS) {
                    val f = Result.Failed(Kind.NETWORK, "分段提前结束")
                    run.connections.remove(c)
                    c.disconnect()
                    return f
                }
                backoff(attempt)
                run.connections.remove(c)
                c.disconnect()
            } catch (e: IOException) {
                if (run.isActive) Log.w(TAG, "segment IOException done=${seg.done}: ${e.message}")
                if (attempt >= MAX_ATTEMPTS) {
                    conn?.let {
                        run.connections.remove(it)
                        it.disconnect()
                    }
                    return Result.Failed(Kind.NETWORK, "连接被断开")
                }
                backoff(attempt)
                conn?.let {
                    run.connections.remove(it)
                    it.disconnect()
                }
            } catch (e: Throwable) {
                conn?.let {
                    run.connections.remove(it)
                    it.disconnect()
                }
                throw e
            }
        }
        // Reached only when the last attempt ended on a retryable HTTP code.
        return Result.Failed(Kind.NETWORK, "分段重试次数用尽")
    }

    private fun backoff(attempt: Int) {
        // 1s / 2s / 4s：够短不让用户等，又给网络抖动时间恢复。
        val ms = 1000L shl (attempt - 1).coerceIn(0, 2)
        try {
            Thread.sleep(ms)
        } catch (e: InterruptedException) {
            // The interrupt flag is restored, but the retry loop itself is not stopped here.
            Thread.currentThread().interrupt()
        }
    }

    // ---------- 计划持久化（纯文本行格式，零新依赖） ----------
    //
    // 行布局：
    //   1                              ← 版本
    //   <key>                          ← 计划键（错了 = 弃旧重来）
    //   <total>                        ← 总长（错了 = 弃旧重来）
    //   <start>,<end>,<done>           ← 每段一行
    // 只存 Segment 状态，不存 RandomAccessFile 句柄（每次都重新打开 partFile）。

    /** 读计划；文件不存在 / 版本/键/总长对不上 = null（调用方按全新开始）。 */
    fun readPlan(request: Request): Plan? {
        // Without a state file nothing is persisted, so every call starts fresh.
        val f = request.stateFile ?: return null
        if (!f.isFile) return null
        return try {
            val lines = f.readLines()
            // Version, key and total take three lines, so fewer than four means there is not a
            // single segment line.
            if (lines.size < 4) return null
            if (lines[0].trim() != STATE_VERSION.toString()) return null
            if (lines[1].trim() != request.key) return null
            val planTotal = lines[2].trim().toLongOrNull() ?: return null
            if (planTotal != request.total) return null
            val segs = mutableListOf<Segment>()
            for (i in 3 until lines.size) {
                val line = lines[i].trim()
                if (line.isEmpty()) continue
                val parts = line.split(',')
                if (parts.size != 3) return null
                val s = parts[0].trim().toLongOrNull() ?: return null
                val e = parts[1].trim().toLongOrNull() ?: return null
                val done = parts[2].trim().toLongOrNull() ?: return null
                // 段倒挂 = 残缺/被外部改写，整份计划弃。
                if (e < s) return null
                val seg = Segment(s, e)
                // A negative count becomes 0 and an overshoot becomes length, so finished and the
                // resume offset stay inside the segment.
                seg.done = done.coerceIn(0L, seg.length)
                segs += seg
            }
            if (segs.isEmpty()) null else Plan(request.key, request.total, segs)
        } catch (e: Throwable) {
            // 解析失败一律 = 弃旧重来（宁可多花一次流量，不让半截态污染临时文件）。
            Log.w(TAG, "read plan failed, will restart: ${e.message}")
            null
        }
    }

    /** 写计划（落盘 done）。 */
    fun writePlan(request: Request, plan: Plan) {
        // The layout mirrors what readPlan parses, one start,end,done line per segment.
        val f = request.stateFile ?: return
        val sb = StringBuilder()
        sb.append(STATE_VERSION).append('\n')
        sb.append(plan.key).append('\n')
        sb.append(plan.total).append('\n')
        for (s in plan.segments) {
            sb.append(s.start).append(',').append(s.end).append(',').append(s.done).append('\n')
        }
        try {
            // 临时文件再改名，减少读到半截写的窗口。
            val tmp = File(f.parentFile, f.name + ".tmp")
            tmp.writeText(sb.toString())
            // If the rename onto an existing file fails, the old file is deleted and the rename
            // tried once more. If that also fails, no state file remains, and the next run starts
            // fresh.
            if (!tmp.renameTo(f)) {
                f.delete()
                tmp.renameTo(f)
            }
        } catch (e: Throwable) {
            Log.w(TAG, "write plan failed: ${e.message}")
        }
    }
}
