/*
 * Drives the link-parsing tool (去水印) through the UI against a local PlatformServer that serves
 * five catalogue items: a Douyin video, a Xiaohongshu image note, a Kuaishou video, a Bilibili
 * video and a Kuaishou item flagged blocked. Before each test the server starts and the system
 * property yichuan.linkparse.endpoint is pointed at its /video-crack/v2/parse path, so the bundled
 * endpoint resolves to it; after each test the server stops. A test opens the tool with openTool,
 * optionally picking a channel, submits share text with parse, then checks shown texts, files
 * under Download/易川, toasts and the server's request log. The custom endpoint is set through
 * PREF_CUSTOM_PARSE_ENDPOINT in the "yichuan" shared preferences.
 */
package io.github.quademex.yichuan

import io.github.quademex.yichuan.data.LinkParser
import io.github.quademex.yichuan.view.tools.detail.PREF_CUSTOM_PARSE_ENDPOINT
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import stubs.PlatformServer
import stubs.PlatformServer.Item

/** Tools → 去水印 against the platform stand-in. */
class LinkParseTest : AppTest() {
    /**
     * Deterministic payload where byte i is (i * 31 + seed) truncated to a byte, so seed 1 gives
     * 1, 32, 63, …; each item gets its own seed so assertArrayEquals can tell saved files apart.
     */
    private fun bytes(seed: Int, n: Int = 3000) = ByteArray(n) { (it * 31 + seed).toByte() }

    /**
     * The third argument is the code in the share link each test pastes (iRNBho6k here), and the
     * title and author are the texts the tests expect on screen after parsing.
     */
    private val dyVideo = Item("douyin", "7301234567890123456", "iRNBho6k", "山间晨雾", "林间客", video = bytes(1))
    private val xhsNote = Item("xiaohongshu", "65f0a1b2c3d4e5f6a7b8c9d0", "Ab12Cd", "周末做的三明治", "小厨", images = listOf(bytes(2), bytes(3)))
    private val ksVideo = Item("kuaishou", "3xq7m2abcdk9", "KsCode01", "海边的风", "阿海", video = bytes(4))
    private val biliVideo = Item("bilibili", "BV1Ab4y1C7dE", "Bili001", "十分钟学会折纸", "纸艺社", video = bytes(5))
    /**
     * blocked = true makes the platform's own page fail for this item, so only the parse endpoint
     * can return it; autoFallsBackToBundledEndpointAndKeepsTheNativeError relies on that.
     */
    private val ksBlocked = Item("kuaishou", "3xblocked001", "KsBlock1", "只在接口里有", "阿关", video = bytes(6), blocked = true)
    private lateinit var server: PlatformServer

    @Before
    fun startServer() {
        server = PlatformServer(dyVideo, xhsNote, ksVideo, biliVideo, ksBlocked).start()
        // Every test starts with the bundled endpoint on this server; one test later overwrites
        // the property with an unreachable address.
        System.setProperty("yichuan.linkparse.endpoint", server.url("/video-crack/v2/parse?content="))
    }

    @After
    fun stopServer() = server.stop()

    /**
     * null removes the key and any other value is stored as is, so "  " stays a blank string;
     * commit() writes synchronously, so the value is in place before the next parse.
     */
    private fun setEndpoint(value: String?) = RuntimeEnvironment.getApplication().getSharedPreferences("yichuan", 0).edit()
        .apply { if (value == null) remove(PREF_CUSTOM_PARSE_ENDPOINT) else putString(PREF_CUSTOM_PARSE_ENDPOINT, value) }.commit()

    /**
     * With no channel the tool keeps its default, which the tests treat as 自动; a channel name is
     * clicked as a chip after the tool has opened.
     */
    private fun openTool(channel: String? = null) {
        launch()
        tap(node("工具", exact = true))
        idle(1000)
        click("去水印", exact = true)
        idle(1000)
        channel?.let { click(it, exact = true) }
    }

    private fun parse(text: String) {
        input("", text)
        click("解析", exact = true)
        // Waits until a node reading exactly 解析 is shown again, taken as the end of the parse.
        waitUntil(what = "parse") { has("解析", exact = true) }
    }

    /**
     * Maps of saved path to bytes under the app's download folders; tests compare the values with
     * the items' media.
     */
    private fun videos() = media.files("Download/易川/视频/")
    private fun images() = media.files("Download/易川/图片/")

    /**
     * count is the total number of videos expected in the folder after this save, not the number
     * added by it.
     */
    private fun saveVideo(count: Int) {
        click("保存到下载")
        waitUntil(what = "video saved") { videos().size == count && has("保存到下载") }
    }

    @Test
    fun autoDouyinVideoIsSavedToDownloads() {
        openTool()
        // The link is wrapped in share text on both sides, so the tool has to pull it out of the
        // surrounding words.
        parse("7.43 复制打开抖音，看看【林间客的作品】山间晨雾 https://v.douyin.com/iRNBho6k/ Xzb:/ 01/23")
        for (t in listOf("抖音", "山间晨雾", "林间客", "播放视频")) assertTrue(t, has(t, exact = true))
        saveVideo(1)
        // The watermarked address (playwm) was swapped for the clean one.
        assertArrayEquals(dyVideo.video, videos().values.single())
        // Only the prefix is checked, since the toast goes on past the title to the file name.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("✅ 已保存到 下载/易川/视频/山间晨雾"))
    }

    @Test
    fun imagePostListsImagesAndSavesOneAndAll() {
        openTool()
        parse("小厨发布了一篇小红书笔记，快来看吧！ http://xhslink.com/Ab12Cd，复制本条信息打开【小红书】")
        for (t in listOf("小红书", "周末做的三明治", "2 张图片", "第 1 张 · 图片（jpg）", "第 2 张 · 图片（jpg）")) assertTrue(t, has(t, exact = true))
        // index = 1 picks the second 保存 button, the one for the second image, which the next
        // assertion checks.
        click("保存", exact = true, index = 1)
        waitUntil(what = "one saved") { images().size == 1 && !has("保存中") }
        assertArrayEquals(xhsNote.images[1], images().values.single())
        click("保存全部")
        // Three files: the single image saved before plus both images from 保存全部; the count line
        // then expects the first image once and the second twice.
        waitUntil(what = "all saved") { images().size == 3 && !has("保存中") }
        assertEquals("✅ 已保存 2 个项目到 下载/易川", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(1, 2), xhsNote.images.map { img -> images().values.count { it.contentEquals(img) } })
    }

    @Test
    fun kuaishouAndBilibiliNativePathsGiveTheVideo() {
        // 平台直连 uses only the platforms' own pages, not a parse endpoint.
        openTool("平台直连")
        parse("https://v.kuaishou.com/KsCode01 海边的风 该作品在快手被播放过1万次")
        assertTrue(has("快手", exact = true) && has("海边的风", exact = true))
        saveVideo(1)
        parse("【十分钟学会折纸-哔哩哔哩】 https://b23.tv/Bili001")
        for (t in listOf("B站", "十分钟学会折纸", "纸艺社")) assertTrue(t, has(t, exact = true))
        saveVideo(2)
        // Byte arrays are compared as lists inside sets, since ByteArray equality is by identity.
        assertEquals(setOf(ksVideo.video!!.toList(), biliVideo.video!!.toList()), videos().values.map { it.toList() }.toSet())
        // Log entries take the form "host path"; this proves the Bilibili video came through its
        // playurl API.
        assertTrue(server.requests.toString(), server.requests.any { it.startsWith("api.bilibili.com /x/player/playurl") })
    }

    @Test
    fun customChannelUsesTheEndpointOrAsksForOne() {
        setEndpoint(server.url("/api/parse?url="))
        openTool("自定义接口")
        parse("看看【山间晨雾】 https://v.douyin.com/iRNBho6k/")
        assertTrue(has("山间晨雾", exact = true) && has("林间客", exact = true))
        // The first request went to the custom endpoint, and the next line proves no request
        // reached the Douyin host, so this channel does not touch the platform page.
        assertTrue(server.requests.toString(), server.requests.first().startsWith("127.0.0.1 /api/parse?url="))
        assertFalse(server.requests.toString(), server.requests.any { it.startsWith("www.iesdouyin.com") })

        // A blank address counts as no address: the tool asks for one and shows where to set it.
        setEndpoint("  ")
        parse("看看【山间晨雾】 https://v.douyin.com/iRNBho6k/")
        assertTrue(has("还没填自定义接口地址，去 设置 → 高级功能 → 解析接口 里填一条", exact = true))
        assertTrue(has("内置接口失效时，可在 设置 → 高级功能 → 解析接口 里填一个", exact = true))
    }

    @Test
    fun unsupportedNoLinkAndEndpointFallback() {
        openTool("平台直连")
        parse("https://www.example.com/watch/1")
        assertTrue(has("认不出这个平台。目前支持 抖音 / 快手 / 小红书 / B站", exact = true))
        parse("就一句话，没有链接")
        assertTrue(has("没找到链接。把整段分享文案粘进来，或只粘链接", exact = true))
        // Input errors (unknown platform, no link) do not show the hint about a failing built-in
        // endpoint.
        assertFalse(has("内置接口失效时"))

        // A custom endpoint that fails, tried here from the 自动 channel; parsing must still reach
        // the Kuaishou page.
        setEndpoint(server.url("/broken?url="))
        click("自动", exact = true)
        parse("https://v.kuaishou.com/KsCode01")
        assertTrue(has("海边的风", exact = true))
        assertTrue(server.requests.toString(), server.requests.any { it.startsWith("127.0.0.1 /broken") })
        // LinkParser.parse goes on past a failing custom endpoint to the later channels as well.
        assertEquals("海边的风", runBlocking { LinkParser.parse("https://v.kuaishou.com/KsCode01", server.url("/broken?url=")) }.title)
    }

    @Test
    fun autoFallsBackToBundledEndpointAndKeepsTheNativeError() {
        openTool()
        // The platform page shows a captcha: the bundled endpoint gives the work.
        parse("https://v.kuaishou.com/KsBlock1")
        assertTrue(has("只在接口里有", exact = true))
        saveVideo(1)
        assertArrayEquals(ksBlocked.video, videos().values.single())
        // Bundled endpoint down too: the platform's own failure is shown.
        System.setProperty("yichuan.linkparse.endpoint", "http://127.0.0.1:9/")
        parse("https://v.kuaishou.com/KsBlock1")
        // The error shown comes from the platform path, not from the endpoint that failed last.
        assertTrue(has("页面结构和我们的规则对不上了。可以换「自定义接口」再试一次", exact = true))
    }

    @Test
    fun failedDownloadLeavesNoFile() {
        openTool()
        parse("https://v.douyin.com/iRNBho6k/")
        // Removing the item after parsing makes the download itself fail.
        server.catalogue.remove(dyVideo)
        click("保存到下载")
        waitUntil(what = "save failed") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("❌ 没保存下来，检查网络或存储空间后重试", ShadowToast.getTextOfLatestToast())
        // No partial file may be left anywhere in the media folder.
        assertEquals(0, media.dir.listFiles()!!.size)
    }
}
