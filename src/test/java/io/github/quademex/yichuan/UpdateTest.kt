/*
 * Tests the in-app update flow against a local release server: the check and its failure kinds,
 * the once-per-tag changelog dialog, threaded download with cancel and resume, package checks
 * before install, the download source, the download self-test and the release history. Before each
 * test the static runner is reset by reflection and FileProvider's static root cache is emptied.
 * Then the server starts and its base address becomes the checker's API base through a system
 * property. Tests change that property or the server's status and delay to steer each case.
 */
package io.github.quademex.yichuan

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import io.github.quademex.yichuan.data.DownloadEngine
import io.github.quademex.yichuan.data.UpdateChecker
import io.github.quademex.yichuan.data.UpdateDownloader
import io.github.quademex.yichuan.data.UpdateFailureKind
import io.github.quademex.yichuan.data.YichuanSettings
import io.github.quademex.yichuan.view.home.humanBytes
import io.github.quademex.yichuan.view.settings.UpdateRunner
import io.github.quademex.yichuan.view.settings.UpdateService
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.ReleaseServer
import java.io.File
import java.net.ServerSocket
import kotlin.random.Random

/** Issue 7: check, changelog, download and install, download source, download test, release history. */
class UpdateTest : AppTest() {
    /**
     * Started fresh in startServer before each test and stopped after it.
     */
    private lateinit var server: ReleaseServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // Reset first, so no job from an earlier test is still running when this one starts.
        resetRunner()
        // FileProvider keeps each authority's roots in a static map: this test's cache dir is new.
        androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        server = ReleaseServer(UpdateChecker.REPO).start()
        // The checker finds the server through this property; tests repoint it to make checks
        // fail.
        System.setProperty(UpdateChecker.API_BASE_PROPERTY, server.base)
    }

    @After
    fun stopServer() {
        server.stop()
    }

    /** The runner is a process singleton: each test starts it idle, as a fresh process would. */
    private fun resetRunner() {
        val c = UpdateRunner::class.java
        val job = c.getDeclaredField("job").apply { isAccessible = true }
        UpdateRunner.cancel()
        (job.get(null) as Job?)?.let { while (it.isActive) Thread.sleep(20) }
        job.set(null, null)
        // The private state flow goes back to a default State.
        @Suppress("UNCHECKED_CAST")
        (c.getDeclaredField("_state").apply { isAccessible = true }.get(null) as MutableStateFlow<UpdateRunner.State>)
            .value = UpdateRunner.State()
    }

    private fun openUpdatePage() {
        tap(node("设置", exact = true))
        idle(1000)
        click("关于易川")
        click("软件更新")
    }

    /** The downloaded file for [tag] parses as [pkg] at [versionCode], signed like the app. */
    private fun apkFor(tag: String, pkg: String = app.packageName, versionCode: Long = 2L) {
        // App and archive get the same one-signature array, so any signature comparison matches
        // and only package or version can differ.
        val sig = arrayOf(Signature(ByteArray(64) { 7 }))
        val pm = shadowOf(app.packageManager)
        pm.getInternalMutablePackageInfo(app.packageName).signatures = sig
        // Keyed by the path the downloader saves the tag's file to, so parsing that file returns
        // this info whatever bytes it holds.
        pm.setPackageArchiveInfo(UpdateDownloader.apkFile(app, tag).absolutePath, PackageInfo().apply {
            packageName = pkg
            longVersionCode = versionCode
            signatures = sig
        })
        // Also allows installs from this app and grants notifications, so neither permission stops
        // the install or the progress notification.
        pm.setCanRequestPackageInstalls(true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    private fun installerIntent(): Intent? =
        shadowOf(app).peekNextStartedActivity()?.takeIf { it.action == Intent.ACTION_VIEW }

    private fun dismissMainDialog(tag: String) {
        // The main screen opens the notes for a new tag on launch; this waits for them and
        // dismisses them.
        waitUntil(what = "changelog") { has("新版本 $tag") }
        click("稍后")
    }

    @Test
    fun checkShowsNewerUpToDateAndFailures() {
        // Nothing answers at this address, so the first check fails as a network error.
        System.setProperty(UpdateChecker.API_BASE_PROPERTY, "http://127.0.0.1:9")
        launch()
        openUpdatePage()
        waitUntil(what = "refused") { has(UpdateFailureKind.NETWORK.label) }
        System.setProperty(UpdateChecker.API_BASE_PROPERTY, server.base)
        // Status 404 maps to no release and 403 to rate limit.
        for ((status, kind) in listOf(404 to UpdateFailureKind.NO_RELEASE, 403 to UpdateFailureKind.RATE_LIMIT)) {
            server.status = status
            click("重试", exact = true)
            waitUntil(what = "$status") { has(kind.label) }
        }
        // Status 0 stops the forced error; a release at the app's own version then reads as up to
        // date.
        server.status = 0
        server.add("v1.0.0")
        click("重试", exact = true)
        waitUntil(what = "up to date") { has("已是最新") }

        server.add("v1.2.0", body = "## 新功能\n- 更快的下载", publishedAt = "2025-03-01T00:00:00Z", bytes = ByteArray(3000))
        click("检查更新")
        // The newer release shows its tag with the size of its 3000-byte asset.
        waitUntil(what = "newer") { has("v1.2.0 · ${humanBytes(3000)}") }
        // The page opens the notes once for the new tag.
        assertTrue(texts().toString(), has("新版本 v1.2.0") && has("新功能") && has("• 更快的下载"))
    }

    @Test
    fun mainScreenShowsChangelogOncePerTag() {
        server.add("v1.1.0", body = "- 修复崩溃")
        launch()
        waitUntil(what = "changelog") { has("新版本 v1.1.0") }
        assertTrue(has("• 修复崩溃") && has("下载并安装"))
        click("稍后")
        assertFalse(has("新版本"))
        // Dismissing stores the tag as last seen in settings.
        assertEquals("v1.1.0", YichuanSettings.create(app).lastSeenChangelogTag)

        resetRunner()
        restart()
        waitUntil(what = "checked") { UpdateRunner.state.value.phase == UpdateRunner.Phase.Available }
        idle()
        // After a restart the same tag is still available but its notes stay hidden.
        assertFalse(has("新版本"))

        server.add("v1.2.0", publishedAt = "2025-02-01T00:00:00Z")
        resetRunner()
        restart()
        // A newer tag brings the dialog back.
        waitUntil(what = "next tag") { has("新版本 v1.2.0") }
    }

    @Test
    fun downloadsWithChosenThreadsCancelsResumesAndInstalls() {
        // 12 MiB, 12582912 bytes, of seeded random data, so the saved file can be compared byte
        // for byte.
        val bytes = Random(7).nextBytes(12 * 1024 * 1024)
        server.add("v1.1.0", bytes = bytes)
        // The file will verify as this app at a higher version, so the flow reaches the installer.
        apkFor("v1.1.0")
        launch()
        dismissMainDialog("v1.1.0")
        openUpdatePage()
        click("下载线程")
        click("2", exact = true)
        assertEquals(2, YichuanSettings.create(app).downloadThreads)

        // A per-chunk delay keeps the download running long enough to cancel mid-way.
        server.chunkDelayMs = 10
        click("下载并安装")
        waitUntil(what = "progress") { has("% · ") }
        assertEquals(UpdateService::class.java.name, shadowOf(app).nextStartedService?.component?.className)
        // Robolectric only records the start, so the service is built by hand and must then post a
        // notification showing a percentage.
        val service = Robolectric.buildService(UpdateService::class.java).create()
        waitUntil(what = "notification") {
            shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
                .any { it.extras.getCharSequence("android.text")?.contains("%") == true }
        }
        // 12 MiB at two threads: two segments (the default eight would make three).
        assertEquals(listOf("bytes=0-6291455", "bytes=6291456-12582911"),
            server.requestsTo("/releases/download/").map { it.range }.sorted())

        // Cancel keeps what was fetched: the page offers to continue and labels the stop as
        // cancelled.
        click("取消")
        waitUntil(what = "cancelled") { has("继续下载") }
        assertTrue(has(UpdateFailureKind.CANCELLED.label))
        service.destroy()
        // Clears the log and the delay, so only the resumed requests are seen and they finish
        // quickly.
        server.requests.clear()
        server.chunkDelayMs = 0
        click("继续下载")
        waitUntil(what = "installer") { installerIntent() != null }
        // Both segments went on from where they stopped.
        val resumed = server.requestsTo("/releases/download/").map { it.range.removePrefix("bytes=").substringBefore('-').toLong() }
        assertTrue(resumed.toString(), resumed.size == 2 && 0L !in resumed && 6291456L !in resumed)
        val file = UpdateDownloader.apkFile(app, "v1.1.0")
        // The resumed pieces must join into exactly the served bytes.
        assertTrue(file.readBytes().contentEquals(bytes))
        val intent = installerIntent()!!
        // The installer gets a content URI from the app's FileProvider under the updates path,
        // typed as an APK, with read permission granted.
        assertEquals("content://io.github.quademex.yichuan.fileprovider/updates/${file.name}", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun verifyRejectsOtherPackageAndOlderVersion() {
        server.add("v1.1.0", bytes = ByteArray(4096) { 1 })
        // First the archive parses as another package and is rejected.
        apkFor("v1.1.0", pkg = "com.example.other")
        launch()
        dismissMainDialog("v1.1.0")
        openUpdatePage()
        click("下载并安装")
        waitUntil(what = "wrong package") { has("这个安装包不是易川") }
        // Then it parses as this app at version code 1, which the flow reports as older than the
        // installed one.
        apkFor("v1.1.0", versionCode = 1L)
        click("重新检查")
        waitUntil(what = "available") { has("下载并安装") }
        click("下载并安装")
        waitUntil(what = "older") { has("这个安装包的版本比本机还旧") }
        assertTrue(has(UpdateFailureKind.VERSION_MISMATCH.label))
        // No installer was started in either case.
        assertEquals(null, installerIntent())
    }

    @Test
    fun downloadSourceIsStoredAndUsedAsPrefix() {
        server.add("v1.1.0", bytes = ByteArray(4096) { 2 })
        apkFor("v1.1.0")
        launch()
        dismissMainDialog("v1.1.0")
        openUpdatePage()
        click("下载源")
        click("加速", exact = true)
        click("自建加速")
        // Sets the self-hosted accelerator prefix to the server's /proxy/ path.
        input("", "${server.base}/proxy/")
        click("保存")
        click("返回")
        click("下载并安装")
        waitUntil(what = "installer") { installerIntent() != null }
        // Downloads go to the prefix followed by the original http address.
        assertTrue(server.requests.toString(), server.requestsTo("/proxy/http://").isNotEmpty())
        // No request went straight to the repo path, so the prefix replaced the direct download.
        assertTrue(server.requests.none { it.path.startsWith("/" + UpdateChecker.REPO) })

        // Drops the earlier installer start so the next wait sees only the new one.
        shadowOf(app).clearNextStartedActivities()
        resetRunner()
        restart()
        openUpdatePage()
        click("下载源")
        click("镜像", exact = true)
        // The mirror needs a risk acknowledgement first, which is stored along with the mode.
        click("我已了解风险")
        click("镜像", exact = true, index = 1)
        input("", "${server.base}/m1/")
        click("保存")
        val stored = YichuanSettings.create(app)
        assertEquals("Mirror" to true, stored.downloadSourceMode.name to stored.mirrorAcknowledged)
        click("返回")
        server.requests.clear()
        click("下载并安装")
        waitUntil(what = "installer") { installerIntent() != null }
        assertTrue(server.requests.toString(), server.requestsTo("/m1/http://").isNotEmpty())
    }

    @Test
    fun downloadTestRunsFiveSteps() {
        server.add("v1.0.0")
        launch()
        openUpdatePage()
        click("下载测试")
        // Against the running server all five steps pass, including a ranged read answered 206
        // with 1024 bytes.
        waitUntil(what = "report") { has("5 步全部通过") }
        assertTrue(texts().toString(), has("HTTPS 查版本") && has("HTTP 206 · 1024 B"))
        // With the server stopped, four of five steps fail, with a connection error and no
        // download address.
        server.stop()
        click("重新测试")
        waitUntil(what = "report") { has("步失败") }
        assertTrue(texts().toString(), has("5 步中 4 步失败") && has("ConnectException") && has("没有拿到下载地址"))
    }

    @Test
    fun releaseHistoryListsRefreshesAndRetries() {
        // HTML comments are dropped, bold and link markup becomes plain text, and list items get a
        // bullet.
        server.add("v1.0.0", body = "<!-- 内部备注 -->\n## 新功能\n- **更快** 的 [下载](https://example.invalid)", publishedAt = "2025-01-02T03:04:05Z")
        // A prerelease shows its label and its publication date.
        server.add("v1.1.0-beta", prerelease = true, publishedAt = "2025-02-03T00:00:00Z")
        launch()
        openUpdatePage()
        click("更新日志")
        waitUntil(what = "list") { has("v1.1.0-beta") }
        assertTrue(texts().toString(), has("预发布") && has("2025-02-03") && has("2025-01-02") && has("新功能") && has("• 更快 的 下载"))
        assertFalse(has("内部备注"))

        // Refresh picks up a release added after the list loaded.
        server.add("v1.1.0", publishedAt = "2025-03-01T00:00:00Z")
        click("刷新")
        waitUntil(what = "refreshed") { has("v1.1.0", exact = true) }
        // A 404 on refresh shows the no-release failure; retry recovers once the status is back to
        // 0.
        server.status = 404
        click("刷新")
        waitUntil(what = "failed") { has(UpdateFailureKind.NO_RELEASE.label) }
        server.status = 0
        click("重试", exact = true)
        waitUntil(what = "retried") { has("v1.1.0", exact = true) }
    }

    /** A server that accepts and never answers stalls the run: a network failure, not a cancel. */
    @Test
    fun stalledDownloadIsNotReportedAsCancelled() {
        // Port 0 takes a free port; the socket is bound and listening but never read from or
        // written to.
        ServerSocket(0).use { silent ->
            val dir = app.cacheDir
            val request = DownloadEngine.Request("http://127.0.0.1:${silent.localPort}/x.apk",
                File(dir, "x.part"), File(dir, "x.part.txt"), total = 100, segments = 1)
            // The progress callback is ignored; the result comes back once the engine gives up on
            // the silent server.
            val result = DownloadEngine.run(request) { _, _, _ -> }
            assertEquals(DownloadEngine.Result.Failed(DownloadEngine.Kind.NETWORK, "下载卡住"), result)
        }
    }
}
