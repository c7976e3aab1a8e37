/*
 * Covers the home screen's scan, pick, convert and play flows against the shadowed platform and
 * the fake media store. Tests plant vendor folders on external storage or rows in media, grant or
 * deny the audio permission, launch, and read the UI text. Services the app asks for are either
 * checked through their recorded start and stop intents or built by hand with Robolectric and
 * driven with those intents. TrackScanCache, ConversionRunner and PlaybackController keep state
 * across tests, so forgetScan empties the scan cache first and the playback test stops the
 * controller at its end.
 */
package io.github.quademex.yichuan

import android.app.Activity
import android.app.AppOpsManager
import android.app.Application
import android.app.NotificationManager
import android.content.ClipData
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.semantics.SemanticsProperties
import io.github.quademex.yichuan.audio.PlaybackController
import io.github.quademex.yichuan.view.home.ConversionRunner
import io.github.quademex.yichuan.view.home.ConversionService
import io.github.quademex.yichuan.view.home.PlaybackService
import io.github.quademex.yichuan.view.home.ScanResult
import io.github.quademex.yichuan.view.home.TrackScanCache
import io.github.quademex.yichuan.view.home.readTrackTags
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CountDownLatch

class HomeTest : AppTest() {
    private val app: Application get() = RuntimeEnvironment.getApplication()
    /**
     * The audio permission by its string name; tests grant it to get past the permission screen.
     */
    private val audio = "android.permission.READ_MEDIA_AUDIO"

    /** a.ncm, b.kgm, c.mflac, d.txt in 网易云's download folder, then a fresh scan. */
    private fun scanVendorFolder() {
        // Four 100-byte files in the netease/cloudmusic/Music folder: a.ncm and b.kgm are listed,
        // c.mflac counts as unsupported and d.txt as not audio; 重新扫描 then reads the folders again.
        File(externalStorage, "netease/cloudmusic/Music").apply { mkdirs() }.let { dir ->
            for (name in listOf("a.ncm", "b.kgm", "c.mflac", "d.txt")) File(dir, name).writeBytes(ByteArray(100))
        }
        click("重新扫描")
        waitUntil(what = "scan") { has("a.ncm") }
    }

    /** Scans are cached for the process (JVM): each test starts from a fresh one. */
    @Before
    fun forgetScan() = TrackScanCache.put(-1, -1, ScanResult(emptyList()))

    /**
     * MODE_ERRORED for all-files access leaves only the audio permission, so the first screen asks
     * for it.
     */
    @Test
    fun scanAsksForPermissionThenListsLockedFilesAndMissingFolders() {
        // No all-files access either.
        shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, app.applicationInfo.uid, app.packageName, AppOpsManager.MODE_ERRORED)
        launch()
        assertTrue(has("需要读取音乐和音频"))
        click("授权读取音乐和音频")
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(audio in request.requestedPermissions)
        // Robolectric neither shows the dialog nor calls back, so the test grants the permission
        // and delivers the result to the activity itself.
        shadowOf(app).grantPermissions(audio)
        activity.onRequestPermissionsResult(request.requestCode, arrayOf(audio), intArrayOf(PackageManager.PERMISSION_GRANTED))
        idle()
        // Before the vendor folder is made, the scan finds no source folders at all.
        waitUntil(what = "scan") { has("没找到音源资料夹") }
        scanVendorFolder()
        assertTrue(has("网易云 · 2 首") && has("b.kgm"))
        assertTrue(has("另有 1 个暂不支持的格式（.kgg / .mflac / .mgg）、1 个非音频文件未列出。"))
        // Only the netease folder was created, so the other three vendor folders are reported
        // missing.
        assertTrue(has("不存在：酷狗（kgmusic/download）、QQ 音乐（qqmusic/song）、酷我（KuwoMusic/music）"))
    }

    @Test
    fun pickedFilesAreListedAndKeptAfterRestart() {
        shadowOf(app).grantPermissions(audio)
        launch()
        // 2048 bytes show as 2.00 KB; q.mp3 is plain audio, not an encrypted format, so it is
        // turned away.
        val picked = media.add("Download/", "p.ncm", "application/octet-stream", ByteArray(2048))
        val plain = media.add("Download/", "q.mp3", "audio/mpeg", ByteArray(10))
        click("从任意位置选文件")
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        // Both picked URIs go in the result's ClipData, as a multi-select picker returns them.
        val answer = Intent().apply { clipData = ClipData.newRawUri(null, picked).apply { addItem(ClipData.Item(plain)) } }
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, answer)
        waitUntil(what = "picked file") { has("p.ncm") }
        assertTrue(has("自选的文件") && has("网易云 NCM · 2.00 KB") && !has("q.mp3"))
        assertTrue(has("1 个文件不是支持的加密格式，没有加进来"))
        // The picked list survives restart(), and 移出列表 removes the file again.
        restart()
        waitUntil(what = "picked file after restart") { has("p.ncm") }
        click("移出列表")
        waitUntil(what = "removed") { !has("p.ncm") }
    }

    /**
     * Both selected files fail with a no-decryption message, nothing is written to
     * Download/易川/音乐/, and ConversionService is asked first to start and then to stop.
     */
    @Test
    fun convertEndsEachTrackWithNoDecryptionAndStopsTheService() {
        shadowOf(app).grantPermissions(audio)
        launch()
        scanVendorFolder()
        click("全选")
        click("转换所选 2 首")
        waitUntil(what = "batch end") { !ConversionRunner.state.value.isRunning && has("转换结束") }
        assertTrue(has("这个版本不解密网易云 NCM 格式，没有写出文件"))
        assertTrue(has("这个版本不解密酷狗 KGM 格式，没有写出文件"))
        assertTrue(has("转换结束：转出 0 首，失败 2 首"))
        assertTrue(media.files("Download/易川/音乐/").isEmpty())
        assertEquals(ConversionService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertEquals(ConversionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun cancelEndsABatchThatHasNotRunYet() {
        shadowOf(app).grantPermissions(audio)
        launch()
        scanVendorFolder()
        // Selects a.ncm only, giving a batch of one.
        click("a.ncm")
        // Every IO thread is busy, so the batch waits for one: it shows as running until 取消.
        val gate = CountDownLatch(1)
        // 64 coroutines blocking on gate fill Dispatchers.IO at its default limit of 64 threads
        // (more only on hosts with more cores); busy ensures all of them are blocking before the
        // convert tap.
        val busy = CountDownLatch(64)
        repeat(64) { CoroutineScope(Dispatchers.IO).launch { busy.countDown(); gate.await() } }
        busy.await()
        click("转换所选 1 首")
        assertTrue(has("正在转换第 1 / 1 首"))
        click("取消", exact = true)
        // The IO threads are freed only after 取消 is tapped, so the cancel is taken while the batch
        // is still waiting.
        gate.countDown()
        waitUntil(what = "cancelled batch end") { !ConversionRunner.state.value.isRunning }
        waitUntil(what = "convert bar back") { has("转换所选 1 首") }
        assertTrue(has("没有转出文件：这个版本不解密网易云 NCM 格式，没有写出文件"))
        assertEquals(ConversionService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    }

    @Test
    fun convertedListShowsSizeAndAgeAndDeletes() {
        launch()
        val now = System.currentTimeMillis() / 1000
        // Ages in seconds: 3 × 3600 shows as 3 小时前 and 120 as 2 分钟前; the mp4 in 视频 is left out of
        // the count of 2.
        media.add("Download/易川/音乐/", "old.mp3", "audio/mpeg", ByteArray(2048), addedAt = now - 3 * 3600)
        media.add("Download/易川/", "new.flac", "audio/flac", ByteArray(300), addedAt = now - 120)
        media.add("Download/易川/视频/", "clip.mp4", "video/mp4", ByteArray(10))
        // recreate() makes the screen read the store again now that the rows exist.
        recreate()
        waitUntil(what = "converted list") { has("已转换 · 2 首") }
        assertTrue(has("2.00 KB · 3 小时前") && has("300 B · 2 分钟前"))
        click("删除 old.mp3")
        waitUntil(what = "delete") { has("已转换 · 1 首") }
        assertTrue(has("已删除 old.mp3") && !has("old.mp3", exact = true))
        // Only new.flac remains in either of the two folders.
        assertEquals(setOf("new.flac"), media.files("Download/易川/音乐/").keys + media.files("Download/易川/").keys)
    }

    /** An MP3 with an ID3v2.3 tag (UTF-16 title, artist and USLT lyrics) and one MPEG frame. */
    private fun mp3(title: String, artist: String, lyrics: String): ByteArray {
        // A byte-order mark followed by UTF-16LE bytes, which the encoding byte 1 in each frame
        // announces.
        fun utf16(s: String) = byteArrayOf(-1, -2) + s.toByteArray(Charsets.UTF_16LE)
        // An ID3v2.3 frame: four-character id, a 4-byte big-endian size, two flag bytes, then the
        // body.
        fun frame(id: String, body: ByteArray) =
            id.toByteArray() + ByteBuffer.allocate(4).putInt(body.size).array() + byteArrayOf(0, 0) + body
        // USLT body: encoding, language chi, an empty description ended by two zero bytes, then
        // the lyrics.
        val frames = frame("TIT2", byteArrayOf(1) + utf16(title)) + frame("TPE1", byteArrayOf(1) + utf16(artist)) +
            frame("USLT", byteArrayOf(1) + "chi".toByteArray() + utf16("") + byteArrayOf(0, 0) + utf16(lyrics))
        val n = frames.size
        // The tag size is syncsafe, seven bits per byte: for n = 200 the bytes are 0, 0, 1, 72,
        // since 200 = 128 + 72.
        val size = byteArrayOf((n shr 21 and 0x7f).toByte(), (n shr 14 and 0x7f).toByte(), (n shr 7 and 0x7f).toByte(), (n and 0x7f).toByte())
        // Header ID3, version 3 revision 0, no flags, then the size; after the frames come the
        // four given bytes and 413 zeros as the single MPEG frame.
        return "ID3".toByteArray() + byteArrayOf(3, 0, 0) + size + frames + byteArrayOf(-1, -5, -112, 0) + ByteArray(413)
    }

    @Test
    fun playShowsTagsPlaysPausesSkipsAndPostsTheNotification() {
        // Every media player reports a 180 s duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(180_000, 0) }
        val now = System.currentTimeMillis() / 1000
        launch()
        media.add("Download/易川/音乐/", "one.mp3", "audio/mpeg", mp3("第一首", "歌手甲", "一行歌词"), addedAt = now - 60)
        // two.mp3 is the newest, and the player shows it as 第 1 / 2 首, with 下一首 leading to
        // one.mp3.
        val two = media.add("Download/易川/音乐/", "two.mp3", "audio/mpeg", mp3("第二首", "歌手乙", "二行歌词"), addedAt = now)
        recreate()
        waitUntil(what = "converted list") { has("已转换 · 2 首") }
        // The player animates every frame: vsyncs then come only as idle() moves the clock.
        ShadowChoreographer.setPaused(true)
        click("two.mp3")
        waitUntil(what = "tags") { has("第二首") && has("歌手乙") }
        assertTrue(has("第 1 / 2 首 · 来自「已转换」") && has("有内嵌歌词（ID3v2 USLT）"))
        // The shimmer stays at least 1.2 s, then the cover fades in.
        waitUntil(what = "cover") { texts().count { it == "没有内嵌封面" } == 2 }
        // Tapping the cover area switches the player to the lyrics.
        click("没有内嵌封面")
        assertTrue(has("二行歌词"))
        waitUntil(what = "playing") { PlaybackController.state.value.playing }
        assertEquals(two.toString(), PlaybackController.state.value.uri)
        click("暂停")
        assertFalse(PlaybackController.state.value.playing)
        click("播放", exact = true)
        assertTrue(PlaybackController.state.value.playing)
        click("下一首")
        waitUntil(what = "next track") { has("第一首") && PlaybackController.state.value.playing }
        assertTrue(has("第 2 / 2 首 · 来自「已转换」"))
        click("上一首")
        waitUntil(what = "previous track") { has("第二首") && PlaybackController.state.value.uri == two.toString() }

        // The controller asked for the playback service; run it and read its notification.
        val start = generateSequence { shadowOf(app).nextStartedService }
            .first { it.component?.className == PlaybackService::class.java.name }
        // Robolectric only records startService, so the service is built from the recorded intent;
        // the sequence ends at the first null, and first throws if PlaybackService was never asked
        // for.
        val service = Robolectric.buildService(PlaybackService::class.java, start).create().startCommand(0, 1)
        val manager = app.getSystemService(NotificationManager::class.java)
        // The playback notification is expected under id 2001, with the current track as its title
        // extra.
        val posted = shadowOf(manager).getNotification(2001)
        assertEquals("第二首", posted.extras.getCharSequence("android.title").toString())
        val toggle = posted.actions.first { it.title == "暂停" }
        // The pause action's saved intent is handed to onStartCommand directly, as a tap would
        // deliver it, and the reposted notification must then offer 播放.
        service.get().onStartCommand(shadowOf(toggle.actionIntent).savedIntent, 0, 2)
        idle()
        assertFalse(PlaybackController.state.value.playing)
        assertTrue(shadowOf(manager).getNotification(2001).actions.any { it.title == "播放" })
        // The controller's state outlives this test, so playback is stopped for the tests that
        // follow.
        PlaybackController.stop()
    }

    @Test
    fun id3v22TitleAndLyricsAreRead() {
        launch()
        // An ID3v2.2 frame: three-character id and a 3-byte big-endian size, with no flags.
        fun frame(id: String, body: ByteArray) =
            id.toByteArray() + byteArrayOf(0, (body.size shr 8).toByte(), body.size.toByte()) + body
        // Encoding byte 0, then text; ULT adds language eng and an empty description ended by one
        // zero byte before the lyrics.
        val frames = frame("TT2", byteArrayOf(0) + "Old".toByteArray()) +
            frame("ULT", byteArrayOf(0) + "eng".toByteArray() + byteArrayOf(0) + "la la".toByteArray())
        // Version 2 header; the syncsafe size gets only its last byte, which holds the 26 bytes of
        // frames here (10 + 16) and any size below 128.
        val bytes = "ID3".toByteArray() + byteArrayOf(2, 0, 0, 0, 0, 0, frames.size.toByte()) + frames + ByteArray(64)
        // readTrackTags is called directly on the stored URI, and lyricsFrom must name the frame
        // type it read.
        val tags = readTrackTags(context, media.add("Download/易川/", "old.mp3", "audio/mpeg", bytes))
        assertEquals("Old", tags.title)
        assertEquals("la la", tags.lyrics)
        assertEquals("ID3v2 ULT", tags.lyricsFrom)
    }
}
