/*
 * Runs the 链接下载 tool end to end against a local FileServer stub. Each test puts seeded random
 * bytes on the server, sets its throttle, range and length behaviour, enters a link and a
 * connection count, and waits on the UI text for progress, pause, failure or the saved line. Saved
 * files are compared by SHA-256 with what the fake media store holds under Download/易川/其他/. The
 * server's log of request paths and Range headers shows how the download was split and resumed.
 * DownloadRunner's task list outlives each test, so cleanUp removes every task and stops the
 * server after each one.
 */
package io.github.quademex.yichuan

import androidx.compose.ui.semantics.SemanticsProperties
import io.github.quademex.yichuan.data.DownloadTask
import io.github.quademex.yichuan.data.DownloadTaskStore
import io.github.quademex.yichuan.view.tools.DownloadRunner
import io.github.quademex.yichuan.view.tools.DownloadService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.FileServer
import java.security.MessageDigest
import kotlin.random.Random

/** Tools → 链接下载 against a local file server (stubs/FileServer). */
class DownloadTest : AppTest() {
    private val server = FileServer()
    /**
     * Relative path where finished downloads are expected in the fake media store.
     */
    private val saved = "Download/易川/其他/"
    private val mb = 1024L * 1024

    @After
    fun cleanUp() {
        // The runner lives as long as the process: drop this test's tasks so the next test starts empty.
        val app = RuntimeEnvironment.getApplication()
        DownloadRunner.tasks.value.forEach { DownloadRunner.remove(app, it.id) }
        server.stop()
    }

    /** Puts [size] MB of random bytes on the server under [path]. */
    private fun serve(path: String, size: Double = 9.0) =
        Random(path.hashCode()).nextBytes((size * mb).toInt()).also { server.files[path] = it }

    /**
     * Digests the bytes and returns them as a list, so assertEquals compares content rather than
     * array identity; a null, such as a name missing from the store, digests as empty and fails
     * the comparison instead of throwing.
     */
    private fun sha(b: ByteArray?) = MessageDigest.getInstance("SHA-256").digest(b ?: ByteArray(0)).toList()

    /**
     * Waits for the task's saved line, then checks the bytes stored under the saved path against
     * what the server served.
     */
    private fun assertSaved(name: String, bytes: ByteArray) {
        waitUntil(what = "$name saved") { has("已保存 · $name") }
        assertEquals(sha(bytes), sha(media.files(saved)[name]))
    }

    /** Opens Tools → 链接下载 from the bottom bar. */
    private fun openDownloader() {
        tap(node("工具", exact = true))
        idle(1000)
        click("链接下载")
        idle(1000)
    }

    private fun download(url: String, connections: Int = 4) {
        input("", url) // the screen's only text field (placeholder 粘贴下载链接 or the last link)
        // Picks the connection count by the button whose label is exactly that number.
        click("$connections", exact = true)
        click("下载", exact = true)
    }

    /**
     * The number before "% · " in the first matching progress text, or -1 before any progress
     * shows, so waiting on percent() >= n stays false until a real value appears.
     */
    private fun percent(): Int = texts().firstNotNullOfOrNull { Regex("^(\\d+)% · ").find(it)?.groupValues?.get(1)?.toInt() } ?: -1

    /**
     * 9 MB served at 3 MB/s takes about three seconds, long enough to see a progress line with a
     * percentage, a size over 9.0 MB and a speed.
     */
    @Test
    fun downloadsInSegmentsWithProgressAndSpeed() {
        // 9 MB is 9,437,184 bytes; halved, the second segment starts at 4,718,592, which is 4608 ×
        // 1024.
        val file = serve("nine.bin")
        server.bytesPerSecond = 3 * mb
        launch()
        openDownloader()
        download(server.url("nine.bin"))
        waitUntil(what = "progress and speed") { texts().any { Regex("\\d+% · .+/9.0 MB · [\\d.]+ MB/s").matches(it) } }
        assertSaved("nine.bin", file)
        // The probe's 0-0, then 9 MB on 4 connections with 4 MB minimum segments: two halves.
        assertEquals(listOf(0L, 0L, 4608 * 1024L), server.rangeStarts("nine.bin").sorted())
    }

    @Test
    fun pauseThenResumeContinuesFromItsSegments() {
        val file = serve("pause.bin")
        // At 1 MB/s the 9 MB file takes about nine seconds, so the pause lands mid-download after
        // at least 10%.
        server.bytesPerSecond = 1 * mb
        launch()
        openDownloader()
        download(server.url("pause.bin"))
        waitUntil(what = "some progress") { percent() >= 10 }
        click("暂停", exact = true)
        waitUntil(what = "paused") { has("已暂停") }
        // Requests logged so far; those after this index are the ones the resume makes.
        val before = server.requests.size
        server.bytesPerSecond = 0
        click("继续", exact = true)
        assertSaved("pause.bin", file)
        // Both segments asked again from where they stopped, not from their starts.
        val resumed = server.requests.drop(before).map { it.second.removePrefix("bytes=").substringBefore('-').toLong() }
        // Each resumed request's start is parsed from bytes=START-; there must be exactly two, one
        // per segment, and neither at 0 or at 4608 KiB.
        assertEquals(2, resumed.size)
        assertTrue(resumed.toString(), resumed.none { it == 0L || it == 4608 * 1024L })
    }

    @Test
    fun serverWithoutRangeIsSavedOverOneConnection() {
        val file = serve("whole.bin")
        // Only the last logged Range header is checked, so the single-connection request for the
        // whole file has to be the final one the server sees.
        server.rangeSupport = false
        launch()
        openDownloader()
        download(server.url("whole.bin"))
        assertSaved("whole.bin", file)
        // The two segments got 200s; the retry asked for the whole file on one connection.
        assertEquals("bytes=0-${file.size - 1}", server.requests.last().second)
    }

    @Test
    fun missingFileFailsThenRetryCompletes() {
        launch()
        openDownloader()
        // Nothing is served at later.bin yet, so the first run ends with the 链接已失效 failure; the 1
        // MB file is put on the server only after that.
        download(server.url("later.bin"))
        waitUntil(what = "failed") { has("链接已失效") }
        val file = serve("later.bin", 1.0)
        // The failed run's coroutine ends just after the failure shows, and until then a retry is
        // ignored: the tap is repeated until it is taken.
        waitUntil(what = "retry taken") { click("重试", exact = true); !has("链接已失效") }
        assertSaved("later.bin", file)
    }

    /**
     * At 2 MB/s the 9 MB download is still running when restart() ends the app at 5% or more.
     */
    @Test
    fun restartMidDownloadKeepsTheTaskList() {
        val file = serve("restart.bin")
        server.bytesPerSecond = 2 * mb
        launch()
        openDownloader()
        download(server.url("restart.bin"))
        waitUntil(what = "some progress") { percent() >= 5 }
        restart()
        openDownloader()
        // The reopened screen lists the task from storage.
        assertTrue(texts().toString(), has("restart.bin", exact = true))
        // The stored list is what comes back after the process ends: the running task as paused.
        val stored = DownloadTaskStore.load(context)
        assertEquals(listOf("restart.bin" to DownloadTask.Status.PAUSED), stored.map { it.fileName to it.status })
        // No tap follows the restart, yet the task must still end saved with the right bytes.
        assertSaved("restart.bin", file)
    }

    @Test
    fun removeAndClearFinishedAndServiceLifetime() {
        val small = serve("small.bin", 1.0)
        serve("slow.bin")
        server.bytesPerSecond = 1 * mb
        launch()
        openDownloader()
        download(server.url("small.bin"))
        // Starting a download asks for DownloadService; the recorded intent must name that class.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
        assertEquals(DownloadService::class.java.name, started.component?.className)
        // Robolectric records startService without running the service, so the test builds
        // DownloadService from the recorded intent and calls onCreate and onStartCommand itself.
        val service = Robolectric.buildService(DownloadService::class.java, started).create().startCommand(0, 1).get()
        idle()
        // While small.bin runs, the service holds a foreground notification and stays up; once the
        // last task ends it must stop itself.
        assertFalse(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(service).lastForegroundNotification != null)
        assertSaved("small.bin", small)
        idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        // 清除已结束 drops finished tasks from the list, small.bin among them.
        click("清除已结束")
        assertFalse(has("small.bin", exact = true))

        download(server.url("slow.bin"))
        waitUntil(what = "slow.bin running") { percent() >= 1 }
        // With small.bin cleared, slow.bin is the only task; its id prefixes its staging files in
        // the work directory.
        val id = DownloadRunner.tasks.value.single().id
        click("移除", exact = true)
        assertTrue(has("还没有任务"))
        // The staging files go away asynchronously after the task leaves the list, hence the wait
        // rather than a direct check.
        waitUntil(what = "staging files gone") { DownloadTaskStore.workDir(context).listFiles().orEmpty().none { it.name.startsWith(id) } }
    }

    @Test
    fun emptyOrRunningLinkAddsNothing() {
        serve("dup.bin")
        server.bytesPerSecond = 1 * mb
        launch()
        openDownloader()
        // With the link field empty, the 下载 button carries the Disabled semantics property.
        assertTrue(node("下载", exact = true).config.contains(SemanticsProperties.Disabled))
        assertTrue(has("还没有任务"))
        download(server.url("dup.bin"))
        // The field still holds the same link, so a second 下载 while the first download runs must
        // only show the toast and add no task.
        click("下载", exact = true)
        assertEquals("这条链接已经在列表里", ShadowToast.getTextOfLatestToast())
        assertEquals(1, DownloadRunner.tasks.value.size)
    }

    @Test
    fun githubLinkGoesThroughTheNextMirrorWhenOneFails() {
        val link = "https://github.com/o/r/releases/download/v1/app.bin"
        // The file is served under the whole GitHub URL as its path, so only a mirror that appends
        // the link to its base finds it.
        val file = serve(link, 1.0)
        // Two mirrors separated by a newline, written with commit() before launch: the first,
        // base/gone/, has nothing under it and fails, and the second reaches the served path.
        RuntimeEnvironment.getApplication().getSharedPreferences("yichuan", 0).edit()
            .putString("download_mirrors", "${server.base}/gone/\n${server.base}/").commit()
        launch()
        openDownloader()
        // 镜像 turns mirror use on for this download.
        click("镜像", exact = true)
        download(link)
        assertSaved("app.bin", file)
        // Distinct request paths in order: the failing mirror's path first, then the working
        // one's, and nothing else.
        assertEquals(listOf("gone/$link", link), server.requests.map { it.first }.distinct())
    }

    @Test
    fun unknownLengthStreamsAndShowsOnlyBytes() {
        // Without ranges or a known length the download can only stream the body; at 1 MB/s the 2
        // MB file is slow enough for the byte count to be seen.
        val file = serve("stream.bin", 2.0)
        server.rangeSupport = false
        server.knownLength = false
        server.bytesPerSecond = 1 * mb
        launch()
        openDownloader()
        download(server.url("stream.bin"))
        // Only a byte count may show, optionally followed by " · " and more, and no percentage,
        // since the total is unknown.
        waitUntil(what = "streamed bytes") { texts().any { Regex("^[\\d.]+ [KM]B( · .*)?$").matches(it) } }
        assertFalse(texts().toString(), texts().any { it.contains("%") })
        assertSaved("stream.bin", file)
    }
}
