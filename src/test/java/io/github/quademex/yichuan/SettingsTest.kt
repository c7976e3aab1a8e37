/*
 * Drives the settings tab through the shared app-test harness. Each test launches the app, opens
 * one entry from the tab's home page and acts on it with taps and text input. It then checks the
 * screen text against what Android recorded: stored preferences, started activities, files on disk
 * or notifications. Robolectric shadows stand in for the package manager and activity launcher, so
 * a test seeds them before the tap or recount that reads them.
 */
package io.github.quademex.yichuan

import android.app.DownloadManager
import android.app.Notification
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.provider.DocumentsContract
import io.github.quademex.yichuan.view.home.PlaybackService
import io.github.quademex.yichuan.view.tools.detail.PREF_CUSTOM_PARSE_ENDPOINT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.concurrent.TimeUnit

class SettingsTest : AppTest() {
    /**
     * A getter, so the preferences are looked up at each use rather than when the test object is
     * built; mode 0 is Context.MODE_PRIVATE.
     */
    private val prefs get() = context.getSharedPreferences("yichuan", 0)

    /** Opens the 设置 tab and, from its home page, the entry [page]. */
    private fun openSettings(page: String) {
        // The bar label is matched exactly, and each step waits a second so the tab switch and
        // page push settle before the next lookup.
        tap(node("设置", exact = true))
        idle(1000)
        click(page, exact = true)
        idle(1000)
    }

    /**
     * Goes back the way a system back gesture would, through the activity's dispatcher, then lets
     * the pop settle.
     */
    private fun back() {
        activity.onBackPressedDispatcher.onBackPressed()
        idle(1000)
    }

    /**
     * Checks each text on its own and puts the whole on-screen text list in the failure message,
     * so a failing run shows what was visible instead.
     */
    private fun assertShows(vararg text: String) = text.forEach { assertTrue("$it: ${texts()}", has(it)) }

    @Test
    fun downloadsPageListsTheOutputFolder() {
        launch()
        openSettings("下载历史")
        // An empty output folder reads as a zero count plus the empty-state line.
        waitUntil { has("共 0 个") }
        assertShows("还没有转出过文件。")
        // Leaves the page before adding files, so reopening it lists the folder again.
        back()
        // Seconds, the unit the file timestamps are given in here: one file is dated 7200 s, two
        // hours, back and the other now.
        val now = System.currentTimeMillis() / 1000
        media.add("Download/易川/", "老歌.mp3", "audio/mpeg", ByteArray(1024), now - 7200)
        media.add("Download/易川/", "新歌.flac", "audio/flac", ByteArray(2048), now)
        click("下载历史", exact = true)
        waitUntil { has("共 2 个") }
        // 1024 + 2048 = 3072 bytes shows as 3.00 KB; each row pairs its size with a relative age,
        // and the header limits the list to the five most recent.
        assertShows("合计 3.00 KB · 最近 5 个", "2.00 KB · 刚刚", "1.00 KB · 2 小时前")
        val names = texts()
        // Newest first: the file dated now must come before the one from two hours earlier.
        assertTrue(names.toString(), names.indexOf("新歌.flac") < names.indexOf("老歌.mp3"))
    }

    @Test
    fun openingTheOutputFolderFallsBackToTheDownloadsViewThenSaysSo() {
        launch()
        val app = shadowOf(RuntimeEnvironment.getApplication())
        // With activity checking on, Robolectric fails any start that no registered activity
        // resolves, so the first tap has nowhere to go and the page must show its message.
        app.checkActivities(true)
        openSettings("下载历史")
        click("打开目录")
        assertShows("这台机器上没有能打开目录的文件管理器")

        // Registers a handler only for the downloads view, so the folder intent still fails and
        // the page falls back to this one without the message.
        shadowOf(context.packageManager).addResolveInfoForIntent(
            Intent(DownloadManager.ACTION_VIEW_DOWNLOADS),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "downloads"; name = "Downloads" } },
        )
        click("打开目录")
        assertEquals(DownloadManager.ACTION_VIEW_DOWNLOADS, app.nextStartedActivity.action)
        assertFalse(has("没有能打开目录的文件管理器"))

        // With checking off every start goes through, so the first choice, a view intent on the
        // folder's document, is the one started.
        app.checkActivities(false)
        click("打开目录")
        val folder = app.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, folder.action)
        // The document id names the primary volume and the path Download/易川.
        assertEquals("primary:Download/易川", DocumentsContract.getDocumentId(folder.data))
    }

    @Test
    fun storagePageCountsClearsAndDeletes() {
        launch()
        File(context.cacheDir, "a.bin").writeBytes(ByteArray(1000))
        // Internal plus external cache hold 1000 + 24 = 1024 bytes in 2 files, shown as 1.00 KB;
        // the nested file shows that subfolders are counted.
        File(context.externalCacheDir, "sub/b.bin").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(24))
        media.add("Download/易川/", "歌.flac", "audio/flac", ByteArray(2048))
        openSettings("存储与缓存")
        waitUntil { has("1.00 KB · 2 个文件") }
        assertShows("1 个文件 · 2.00 KB")

        // A file under cacheDir/updates counts as cache too, giving 2048 bytes in 3 files, but
        // only after a recount.
        File(context.cacheDir, "updates/app.apk").apply { parentFile!!.mkdirs() }.writeBytes(ByteArray(1024))
        click("重新统计")
        waitUntil { has("2.00 KB · 3 个文件") }

        // The first 清除 opens a confirmation naming the count and size; the second match, index 1,
        // is its confirm button.
        click("清除", exact = true)
        assertShows("将删除 3 个缓存文件（2.00 KB）")
        click("清除", exact = true, index = 1)
        waitUntil { has("0 B · 0 个文件") }
        // Only files are counted, so emptied folders may remain.
        assertEquals(0, context.cacheDir.walk().count { it.isFile } + context.externalCacheDir!!.walk().count { it.isFile })

        click("查看", exact = true)
        click("打开", exact = true)
        // Opening the output file starts an activity typed with the file's MIME type.
        assertEquals("audio/flac", shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.type)
        click("关闭", exact = true)
        click("删除", exact = true)
        assertShows("删除转换产物")
        // Deleting goes through a confirmation as well; afterwards the folder must be empty both
        // on screen and in the media files.
        click("删除", exact = true, index = 1)
        waitUntil { has("下载/易川 里还没有转换产物。") }
        assertTrue(media.files("Download/易川/").isEmpty())
    }

    @Test
    fun parseEndpointIsWhatTheCustomChannelUses() {
        launch()
        openSettings("高级功能")
        // Padded with spaces to show the stored endpoint is trimmed.
        input("your-api", "  http://127.0.0.1:9/parse?url=  ")
        click("保存", exact = true)
        assertEquals("http://127.0.0.1:9/parse?url=", prefs.getString(PREF_CUSTOM_PARSE_ENDPOINT, null))
        assertShows("已填")

        /** Parses a share link in the 去水印 tool's Custom channel and returns what the screen shows. */
        fun parse(): String {
            tap(node("工具", exact = true))
            click("去水印")
            click("自定义接口", exact = true)
            input("粘贴抖音", "https://v.douyin.com/abc/")
            click("解析", exact = true)
            waitUntil(what = "parse result") { !has("解析中") }
            return texts().toString()
        }
        // With an endpoint saved the channel no longer asks for one, whatever the parse itself
        // returns.
        assertFalse(parse().contains("还没填自定义接口地址"))

        openSettings("高级功能")
        click("清除", exact = true)
        // Clearing removes the key rather than storing an empty value.
        assertFalse(prefs.contains(PREF_CUSTOM_PARSE_ENDPOINT))
        assertTrue(parse().contains("还没填自定义接口地址，去 设置 → 高级功能 → 解析接口 里填一条"))
    }

    @Test
    fun shizukuPanelFollowsThePackageManager() {
        launch()
        openSettings("高级功能")
        // Before the package exists the panel shows the not-installed state, and its install
        // button starts a view intent.
        assertShows("未安装", "这台设备上没有 Shizuku")
        click("去安装")
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.action)

        // The panel keeps its old state after the install until asked to check again.
        shadowOf(context.packageManager).installPackage(
            PackageInfo().apply { packageName = "moe.shizuku.privileged.api"; versionName = "13.5.4" },
        )
        assertTrue(has("未安装"))
        click("重新检测")
        assertShows("已安装 · 未授权", "已安装 · 版本 13.5.4", "Shizuku 服务没在运行", "打开 Shizuku")
        assertFalse(has("去安装"))
    }

    @Test
    fun rootPanelReportsWhatThisMachinesSuGives() {
        // The usual su locations; the first that exists on the machine running the test is what
        // the panel should name, otherwise its none-found line.
        val candidates = listOf(
            "/system/bin/su", "/system/xbin/su", "/system/sbin/su", "/sbin/su", "/su/bin/su",
            "/vendor/bin/su", "/data/adb/ksu/bin/su", "/data/adb/ap/bin/su", "/debug_ramdisk/su",
        )
        val found = candidates.firstOrNull { File(it).exists() }
        launch()
        openSettings("高级功能")
        assertShows(found ?: "常见路径下都没找到", "还没真正执行过 su")

        click("检测", exact = true)
        // Up to 15 s, since the panel really runs su and may wait for a grant.
        waitUntil(15_000, "su -c id") { !has("还没真正执行过 su") && !has("正在检查 root 状态") }
        // The machine's own answer to the same command.
        val out = runCatching {
            val p = ProcessBuilder("su", "-c", "id").redirectErrorStream(true).start()
            // A run longer than 8 s is killed and counts as no answer.
            if (p.waitFor(8, TimeUnit.SECONDS)) p.inputStream.bufferedReader().readText().trim() else null.also { p.destroyForcibly() }
        }.getOrNull()
        // uid=0 in the reply means rooted; a found binary without it means su present but
        // unauthorised; neither means not rooted.
        val expected = when {
            out?.contains("uid=0") == true -> "已 root"
            found != null -> "有 su · 未授权"
            else -> "未 root"
        }
        assertShows(expected)
        // With no output the panel must report a failed run or a grant timeout; with output it
        // must show the first line.
        if (out == null) assertTrue(has("执行 su 失败") || has("等待授权超时"))
        else if (out.isNotEmpty()) assertShows(out.lineSequence().first())
    }

    @Test
    fun mediaCardModeDrivesTheNextNotification() {
        launch()
        openSettings("高级功能")
        click("仅通知条")
        assertEquals("Plain", prefs.getString("media_card_mode", null))
        // The service is built after the setting changes, so its first foreground notification
        // already follows the plain mode and carries no template.
        val controller = Robolectric.buildService(PlaybackService::class.java).create()
        val service = shadowOf(controller.get())
        assertNull(service.lastForegroundNotification.extras.getString(Notification.EXTRA_TEMPLATE))

        click("跟随系统")
        assertEquals("Auto", prefs.getString("media_card_mode", null))
        // A start command posts the next notification, which now follows "Auto" and uses the media
        // style.
        controller.startCommand(0, 1)
        assertEquals(
            Notification.MediaStyle::class.java.name,
            service.lastForegroundNotification.extras.getString(Notification.EXTRA_TEMPLATE),
        )
        controller.destroy()
    }

    @Test
    fun aboutPageShowsVersionTopicsAndGitHub() {
        launch()
        openSettings("关于易川")
        // Version name and code, and the Android release the test runs on.
        assertShows("1.0.0（1）", "Android 15")
        // Each topic opens a page with its heading, and back returns to the about page with its
        // update entry.
        for ((topic, heading) in listOf(
            "应用简介" to "易川做什么", "支持平台" to "系统版本", "功能特性" to "解密转换",
            "技术栈" to "语言与框架", "免责声明" to "用途",
        )) {
            click(topic, exact = true)
            assertShows(heading)
            back()
            assertShows("软件更新")
        }
        click("GitHub", exact = true)
        assertShows("把本机下载的加密音频", "本机版本")
        // The link starts a view intent on a GitHub address.
        click("https://github.com/")
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.startsWith("https://github.com/"))
        click("返回", exact = true)
        assertShows("软件更新")
    }
}
