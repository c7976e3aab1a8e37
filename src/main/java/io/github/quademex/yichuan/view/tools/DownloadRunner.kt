/*
 * Runs downloads for the whole process, independent of any screen: tasks live in one StateFlow
 * that the UI observes, and each running task has a coroutine in jobs and a cancellation handle in
 * runs. add or resume calls start, which launches execute; execute works through the sources from
 * DownloadSources one at a time, probing, downloading and then publishing or failing. Pause only
 * cancels the handle; execute notices this and writes the PAUSED status itself. Each status change
 * goes through update and is then written out by persist on a single-slot background queue. appOf
 * must run before any list access so the stored tasks are loaded exactly once.
 */
package io.github.quademex.yichuan.view.tools

import android.content.Context
import android.util.Log
import io.github.quademex.yichuan.audio.MediaStoreOutput
import io.github.quademex.yichuan.data.DownloadEngine
import io.github.quademex.yichuan.data.DownloadProbe
import io.github.quademex.yichuan.data.DownloadSources
import io.github.quademex.yichuan.data.DownloadTask
import io.github.quademex.yichuan.data.DownloadTaskStore
import io.github.quademex.yichuan.data.YichuanSettings
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * 进程级下载调度中心（非页面关联）：任务列表、持久化与任务协程都集中在此，
 * UI 只经 [tasks]/[add]/[pause]/[resume] 观察与操控，页面销毁不影响下载。
 * 数据传输交给 [DownloadEngine]，本类负责：任务编排、进度回传、取源、经 [MediaStoreOutput]
 * 保存到系统"下载"目录。
 *
 *  - [add] 新建任务并持久化；[start] 以协程作用域驱动 [execute]（探测→取源→下载→保存）。
 *  - [execute] 逐个源尝试：总长已知时交给引擎分块下载，否则单连接串流落盘；全部失败则置 FAILED。
 *    暂停仅置 PAUSED 并保留临时文件。
 *  - [remove] 同时删除 .part 数据文件与 .part.txt 状态文件。
 *  - 所有持久化集中到 [persist]，经协程在 IO 异步执行，不阻塞调用线程。
 */
object DownloadRunner {
    private const val TAG = "DownloadRunner"
    /**
     * Upper bound for a task's threads; add clamps the requested count, so 0 becomes 1 and 500
     * becomes 128.
     */
    private const val MAX_CONNECTIONS = 128
    // 镜像源分块下载时的连接数上限。
    private const val MIRROR_MAX_CONNECTIONS = 4
    // 单连接串流时每累计此字节数回传一次进度。
    private const val STREAM_TICK = 256 * 1024
    // 串流落盘与保存拷贝时的缓冲区大小。
    private const val COPY_BUFFER = 64 * 1024

    /**
     * Newest task first, because add prepends. Every change is an atomic replace through update or
     * _tasks.update, so concurrent task coroutines do not lose each other's edits.
     */
    private val _tasks = MutableStateFlow<List<DownloadTask>>(emptyList())
    val tasks: StateFlow<List<DownloadTask>> = _tasks.asStateFlow()

    /**
     * Cancellation handle per task id. It exists only while execute is running for that id; the
     * finally block in start and remove both drop it.
     */
    private val runs = ConcurrentHashMap<String, DownloadEngine.Run>()
    /**
     * Launched coroutine per task id; start and resume check isActive here so one task never gets
     * two concurrent executions.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    /**
     * The SupervisorJob keeps a failing task coroutine from cancelling the other tasks or the save
     * coroutines that share this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Limits DownloadTaskStore.save calls to one at a time.
     */
    private val saveQueue = Dispatchers.IO.limitedParallelism(1)

    /**
     * Read outside the lock in appOf. Volatile makes a true value visible to other threads once
     * the load has finished.
     */
    @Volatile
    private var loaded = false

    /**
     * Counts RUNNING tasks only; paused tasks are not included.
     */
    val activeCount: Int get() = _tasks.value.count { it.status == DownloadTask.Status.RUNNING }

    // ---------- lifecycle ----------

    /** 取 applicationContext，首次调用时顺带从 [DownloadTaskStore] 加载任务列表。 */
    private fun appOf(context: Context): Context {
        val app = context.applicationContext
        if (!loaded) {
            synchronized(this) {
                // Second check under the lock, so two threads arriving together load the store
                // only once.
                if (!loaded) {
                    _tasks.value = DownloadTaskStore.load(app)
                    loaded = true
                }
            }
        }
        return app
    }

    /**
     * 首次调用时从 [DownloadTaskStore] 加载任务列表到 [tasks]；后续调用为空操作。
     * @param context 任意 [Context]，内部取 applicationContext 以避免 Activity 泄漏。
     */
    fun ensureLoaded(context: Context) {
        appOf(context)
    }

    /**
     * 新建下载任务并立即启动；同 URL 已在运行/暂停中则忽略（去重）。
     * @param url 下载链接；前后空白被 trim，为空直接返回 false。
     * @param threads 并发线程数，限制在 1..[MAX_CONNECTIONS]。
     * @param mirror 是否允许使用镜像源，交给 [DownloadSources.build] 组装取源列表。
     * @return true 已排队启动；false 链接空或同 URL 已存在。
     */
    fun add(context: Context, url: String, threads: Int, mirror: Boolean = false,
            directFirst: Boolean = false): Boolean {
        val app = appOf(context)
        val trimmed = url.trim()
        if (trimmed.isEmpty()) return false
        // Only RUNNING or PAUSED tasks block a duplicate. A DONE or FAILED task with the same
        // trimmed URL does not, so both entries then appear in the list.
        if (_tasks.value.any { it.url == trimmed && (it.status == DownloadTask.Status.RUNNING || it.status == DownloadTask.Status.PAUSED) }) return false
        val guessed = DownloadProbe.guessName(trimmed)
        // If the name guessed from the URL is blank, the name becomes "download"; otherwise it is
        // sanitized. total starts at 0, which makes execute probe the source first.
        val task = DownloadTask(
            id = UUID.randomUUID().toString(),
            url = trimmed,
            fileName = if (guessed.isBlank()) "download" else DownloadProbe.sanitize(guessed),
            mime = DownloadProbe.mimeOf(guessed, null),
            total = 0L,
            done = 0L,
            status = DownloadTask.Status.RUNNING,
            threads = threads.coerceIn(1, MAX_CONNECTIONS),
            mirror = mirror,
            directFirst = directFirst,
        )
        _tasks.update { listOf(task) + it }
        // Persisting before start means the stored list already holds the RUNNING task before any
        // progress arrives.
        persist(app)
        start(app, task.id)
        return true
    }

    /**
     * 暂停正在运行的任务：撤销其 [DownloadEngine.Run] 令下载协程协作式退出，
     * 下载协程随后将状态置为 PAUSED。未在运行时静默返回。
     * @param id 任务 id。
     */
    fun pause(context: Context, id: String) {
        if (!loaded) appOf(context)
        // If no run handle exists, for example before execute has registered one, the call does
        // nothing and the task keeps running.
        runs[id]?.cancel()
    }

    /**
     * 恢复暂停/失败任务：置 RUNNING 并重新驱动 [execute]。运行中或已完成的任务静默返回。
     * @param id 任务 id。
     */
    fun resume(context: Context, id: String) {
        val app = appOf(context)
        val task = _tasks.value.firstOrNull { it.id == id } ?: return
        // A FAILED task can be resumed as well. It keeps its .part and state files, so the engine
        // can continue from them when total is known.
        if (task.status == DownloadTask.Status.DONE || jobs[id]?.isActive == true) return
        // Clears the previous failure message so the UI no longer shows it while the task runs.
        update(id) { it.copy(status = DownloadTask.Status.RUNNING, error = "") }
        persist(app)
        start(app, id)
    }

    /**
     * 删除任务：撤销运行中协程、删除其 .part（数据）与 .part.txt（状态）临时文件，
     * 再从列表移除。
     * @param id 任务 id。
     */
    fun remove(context: Context, id: String) {
        val app = appOf(context)
        // The run handle is cancelled first so the engine stops cooperatively, and then the job
        // itself is cancelled.
        runs[id]?.cancel()
        jobs[id]?.cancel()
        runs.remove(id)
        jobs.remove(id)
        // Clear both staging files: downloaded data (.part) and engine state (.part.txt).
        // Removing a file that was never created is a no-op.
        val dir = DownloadTaskStore.workDir(app)
        runCatching { partFile(dir, id).delete() }
        runCatching { stateFile(dir, id).delete() }
        // If the id is unknown, the list is left as it was, but persist still runs.
        _tasks.update { current -> current.filter { it.id != id } }
        persist(app)
    }

    /**
     * 清空所有已终态任务（非 RUNNING 也非 PAUSED），保留进行中的。
     */
    fun clearFinished(context: Context) {
        val app = appOf(context)
        _tasks.update { list ->
            list.filter {
                // PAUSED tasks are kept along with RUNNING ones, so only DONE and FAILED entries
                // are removed.
                it.status == DownloadTask.Status.RUNNING ||
                    it.status == DownloadTask.Status.PAUSED
            }
        }
        persist(app)
    }

    // ---------- execution ----------

    /** 按 id 启动（或终止后重启）任务协程：驱动 [execute]，异常退出置 FAILED，finally 清放 run 句柄。 */
    private fun start(context: Context, id: String) {
        // A job that has finished or was cancelled can be replaced, which is how resume restarts a
        // task.
        if (jobs[id]?.isActive == true) return
        jobs[id] = scope.launch {
            try {
                execute(context, id)
            } catch (t: Throwable) {
                // 异常退出：把任务标记为失败。
                Log.w(TAG, "任务异常退出 id=$id", t)
                // Any exception that escapes execute, including one from a source, becomes a
                // generic FAILED state with the message shown here.
                update(id) { it.copy(status = DownloadTask.Status.FAILED, error = "下载中断") }
                persist(context)
            } finally {
                runs.remove(id)
            }
        }
    }

    /**
     * 逐个源尝试下载：总长未知时先探测元数据；总长已知交给 [DownloadEngine] 分块下载，
     * 否则单连接串流。成功后经 [publish] 保存，全部源失败则置 FAILED。
     * 暂停经 [DownloadEngine.Run] 协作式取消，检测到后置 PAUSED。
     */
    private suspend fun execute(context: Context, id: String) {
        // A snapshot; fields changed later by update are seen only after re-reading _tasks.
        var task = _tasks.value.firstOrNull { it.id == id } ?: return
        val dir = DownloadTaskStore.workDir(context)
        val part = partFile(dir, id)
        val state = stateFile(dir, id)
        // A fresh handle for each execution, so a cancel from an earlier pause does not carry over
        // into a resumed run.
        val run = DownloadEngine.Run()
        runs[id] = run

        val prefixes = YichuanSettings.mirrorPrefixesOf(context)
        // The mirror prefixes are handed over as one newline-separated string.
        val sources = DownloadSources.build(
            task.url, task.mirror, prefixes.joinToString("\n"), task.directFirst)
        // Used as the failure message when no source records a more specific error, for example
        // when the source list is empty.
        var lastError = "网络中断，可点继续重试"

        for (source in sources) {
            // Checked before each source, so a pause that arrives between sources stops the loop
            // without trying the rest.
            if (!run.isActive) {
                markPaused(context, id)
                return
            }
            Log.i(TAG, "取源 id=$id src=${source.label} url=${source.url}")

            // 总长未知时先探测，用结果填充任务元数据。
            if (task.total <= 0L) {
                val meta = try {
                    withContext(Dispatchers.IO) { DownloadProbe.probe(source.url) }
                } catch (e: IOException) {
                    // 单源故障不应打断整条链路：记录原因并尝试下一个源。
                    Log.w(TAG, "探测失败 src=${source.label} id=$id", e)
                    lastError = humanProbeError(e)
                    continue
                }
                // A blank probed name keeps the name chosen at add time.
                update(id) {
                    it.copy(
                        fileName = meta.fileName.ifBlank { it.fileName },
                        mime = meta.mime,
                        total = meta.total,
                    )
                }
                // Re-read after update since `task` is a snapshot.
                task = _tasks.value.firstOrNull { it.id == id } ?: return
            }

            if (task.total > 0L) {
                // Chunked + resumable. Only a range-unsupported response may retry once
                // from scratch on a single connection.
                for (attempt in 0 until 2) {
                    val current = _tasks.value.firstOrNull { it.id == id } ?: return
                    // Mirror sources are held to at most 4 connections: a task with 16 threads
                    // uses 4 on a mirror and 16 on a direct source.
                    val threads = if (source.mirror) {
                        current.threads.coerceAtMost(MIRROR_MAX_CONNECTIONS)
                    } else {
                        current.threads
                    }
                    val request = DownloadEngine.Request(
                        source.url,
                        part,
                        state,
                        current.total,
                        threads,
                        mapOf(
                            "User-Agent" to "YiChuan-Android-Downloader",
                            "Accept" to "*/*",
                        ),
                        id,
                    )
                    // Each progress callback overwrites total, done and speed in the shared list;
                    // only the status changes further down are persisted.
                    when (val result = DownloadEngine.run(request, run) { done, total, speed ->
                        update(id) { u -> u.copy(total = total, done = done, speedMbPerSec = speed) }
                    }) {
                        DownloadEngine.Result.Complete -> {
                            publish(context, id, part, state)
                            return
                        }
                        DownloadEngine.Result.Cancelled -> {
                            Log.i(TAG, "任务已暂停 id=$id")
                            markPaused(context, id)
                            return
                        }
                        is DownloadEngine.Result.Failed -> {
                            Log.w(TAG, "任务失败 id=$id src=${source.label} kind=${result.kind} detail=${result.detail}")
                            when (result.kind) {
                                DownloadEngine.Kind.RANGE_UNSUPPORTED -> {
                                    // The second range failure gives up on this source. break
                                    // leaves only the attempt loop, and the continue below moves
                                    // on to the next source.
                                    if (attempt == 1) {
                                        lastError = "这个地址不支持多连接下载"
                                        break
                                    }
                                    // Drop the stale partial data and retry once on a single connection.
                                    runCatching { part.delete() }
                                    runCatching { state.delete() }
                                    update(id) { u -> u.copy(done = 0L, threads = 1) }
                                    persist(context)
                                }
                                DownloadEngine.Kind.NOT_FOUND -> {
                                    lastError = "链接已失效"
                                    break
                                }
                                DownloadEngine.Kind.DISK -> {
                                    // A disk failure ends the whole task at once; no further
                                    // sources are tried.
                                    fail(context, id, "无法写入手机存储")
                                    return
                                }
                                DownloadEngine.Kind.NETWORK -> {
                                    lastError = "网络中断，可点继续重试"
                                    break
                                }
                            }
                        }
                    }
                }
                // this source failed → next source
                continue
            }

            // Length unknown: stream over a single connection. A failure just means
            // "this source didn't work" — record it and try the next source.
            val ok = streamDownload(source.url, part, run) { done, speed ->
                update(id) { u -> u.copy(done = done, speedMbPerSec = speed) }
            }
            // streamDownload also returns false when cancelled, so this check is what tells a
            // pause apart from a real failure.
            if (!run.isActive) {
                markPaused(context, id)
                return
            }
            if (ok) {
                publish(context, id, part, state)
                return
            }
            lastError = "下载失败"
        }
        // Reached only after every source has broken out or failed; the message comes from the
        // last source that set one.
        fail(context, id, lastError)
    }

    private fun markPaused(context: Context, id: String) {
        // speedMbPerSec holds the last sampled speed, so it is reset while the task is paused.
        update(id) { it.copy(status = DownloadTask.Status.PAUSED, speedMbPerSec = 0.0) }
        persist(context)
    }

    // 把完成的 part 文件经 [MediaStoreOutput] 原样拷到系统"下载"目录并发布，
    // 成功后任务置 DONE 并删除临时文件；保存失败则任务置 FAILED。
    private suspend fun publish(
        context: Context,
        id: String,
        part: File,
        state: File,
    ) {
        val currentTask = _tasks.value.firstOrNull { it.id == id } ?: return
        var savedUri = ""
        // On any failure the output is aborted and the error rethrown, so the outer catch marks
        // the task FAILED and keeps the .part file.
        val savedName = try {
            withContext(Dispatchers.IO) {
                val output = MediaStoreOutput.create(
                    context,
                    currentTask.fileName,
                    currentTask.mime,
                    "其他",
                )
                try {
                    FileInputStream(part).use { input ->
                        output.stream.use { out -> input.copyTo(out, COPY_BUFFER) }
                    }
                    MediaStoreOutput.publish(context, output)
                    savedUri = output.uri.toString()
                    output.displayName
                } catch (t: Throwable) {
                    MediaStoreOutput.abort(context, output)
                    throw t
                }
            }
        } catch (t: Throwable) {
            Log.w(TAG, "保存失败 id=$id", t)
            fail(context, id, "保存到下载目录失败")
            return
        }
        // A streamed download has total 0, so done keeps the number of bytes streamed; a chunked
        // one shows done equal to total, for example 10485760 of 10485760.
        val total = _tasks.value.firstOrNull { it.id == id }?.total ?: 0L
        update(id) { u ->
            val final = if (total > 0L) total else u.done
            u.copy(done = final, status = DownloadTask.Status.DONE, error = "", savedName = savedName, savedUri = savedUri, speedMbPerSec = 0.0)
        }
        persist(context)
        // The staging files are deleted only after DONE has been queued for saving; a failed
        // delete is ignored.
        runCatching { part.delete() }
        runCatching { state.delete() }
        Log.i(TAG, "任务完成 id=$id name=$savedName")
    }

    /**
     * Single-connection stream for sources whose total length is unknown.
     * Failure is non-fatal: a non-2xx response or IOException returns false,
     * the caller records it and tries the next source.
     */
    private fun streamDownload(
        url: String,
        part: File,
        run: DownloadEngine.Run,
        onProgress: (done: Long, speed: Double) -> Unit,
    ): Boolean {
        // A stream cannot resume, so any earlier partial data is dropped and writing starts at
        // byte 0.
        runCatching { part.delete() }
        val connection = try {
            DownloadProbe.open(url)
        } catch (e: IOException) {
            Log.w(TAG, "stream 失败: ${e.message}")
            return false
        }
        return try {
            // Returning from inside try still runs the finally block, so the connection is
            // disconnected on this path as well.
            if (connection.responseCode !in 200..299) {
                Log.w(TAG, "stream HTTP ${connection.responseCode}")
                return false
            }
            val buffer = ByteArray(COPY_BUFFER)
            var done = 0L
            var sinceTick = 0L
            var tickStart = System.currentTimeMillis()
            var finished = false
            FileOutputStream(part).use { out ->
                connection.inputStream.use { input ->
                    while (run.isActive) {
                        val read = input.read(buffer)
                        if (read < 0) {
                            finished = true
                            break
                        }
                        out.write(buffer, 0, read)
                        done += read
                        sinceTick += read
                        // Speed is measured per tick: 262144 bytes in 0.5 s gives 0.25 MB / 0.5 s
                        // = 0.5 MB/s. If no whole millisecond has passed, the speed reported is 0.
                        if (sinceTick >= STREAM_TICK) {
                            val elapsed = (System.currentTimeMillis() - tickStart) / 1000.0
                            val speed = if (elapsed > 0) sinceTick / 1024.0 / 1024.0 / elapsed else 0.0
                            onProgress(done, speed)
                            sinceTick = 0
                            tickStart = System.currentTimeMillis()
                        }
                    }
                }
            }
            // cancelled before the body ended
            if (!finished) return false
            onProgress(done, 0.0) // final sample with the full byte count
            true
        } catch (e: IOException) {
            Log.w(TAG, "stream 失败: ${e.message}")
            false
        } finally {
            connection.disconnect()
        }
    }

    /** Marks the task failed with a human-readable reason; [message] is user-facing. */
    private fun fail(context: Context, id: String, message: String) {
        update(id) { it.copy(status = DownloadTask.Status.FAILED, error = message, speedMbPerSec = 0.0) }
        persist(context)
    }

    /**
     * Expects messages shaped like "HTTP 503", which maps to the server-error text. A message with
     * no number after the prefix, or a null message, gives null, which is treated as a connection
     * failure.
     */
    private fun humanProbeError(e: IOException): String = when (val code = e.message?.removePrefix("HTTP ")?.toIntOrNull()) {
        null -> "连不上这个地址"
        401, 403 -> "地址需要登录或已过期"
        404, 410 -> "链接已失效"
        429 -> "服务器忙，稍后再试"
        in 500..599 -> "服务器出错，稍后再试"
        else -> "链接打不开"
    }

    /**
     * An id that is not in the list leaves every task unchanged.
     */
    private fun update(id: String, transform: (DownloadTask) -> DownloadTask) {
        _tasks.update { current -> current.map { if (it.id == id) transform(it) else it } }
    }

    private fun persist(context: Context) {
        // The snapshot is taken on the caller's thread, and only the write runs in the background,
        // one at a time in call order, so an older snapshot never lands after a newer one.
        val snapshot = _tasks.value
        // Saves are queued onto the single-slot dispatcher, so a later persist call cannot
        // overtake an earlier one.
        scope.launch(saveQueue) { DownloadTaskStore.save(context, snapshot) }
    }

    /**
     * Both staging files sit in workDir and are named only by task id, so remove and publish can
     * find them without any other state.
     */
    private fun partFile(dir: File, id: String): File = File(dir, "$id.part")
    private fun stateFile(dir: File, id: String): File = File(dir, "$id.part.txt")
}
