package io.github.quademex.yichuan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import android.graphics.BitmapFactory
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.robolectric.annotation.GraphicsMode
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Tools → 实用 / 趣味: ruler, protractor, stopwatch, unit converter, QR code, colour picker, dice. */
class PracticalToolsTest : AppTest() {
    private fun open(group: String, tool: String) {
        launch()
        tap(node("工具", exact = true))
        click(group, exact = true)
        click(tool, exact = true)
        idle(800)
    }

    /**
     * Moves the clock on by [ms] at once; the stopwatch's tick (a real-time delay) then reads it.
     */
    private fun advance(ms: Long) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        repeat(4) { Thread.sleep(40); shadowOf(Looper.getMainLooper()).idle() }
    }

    /** The counts of the distribution rows ("N 次 · P%"). */
    private fun distribution() = texts().mapNotNull { Regex("^(\\d+) 次 · ").find(it)?.groupValues?.get(1)?.toInt() }

    private fun seconds(t: String) = t.substringBefore('　').split(':').let { it[0].toInt() * 60 + it[1].toDouble() }

    private fun rowValue(label: String): String {
        val all = texts()
        return all[all.lastIndexOf(label) + 1]
    }

    @Test
    fun diceCountsRollsAndDistribution() {
        open("趣味", "抛硬币骰子")
        repeat(3) { click(if (it == 0) "掷" else "再掷", exact = true) }
        assertTrue(has("已掷 3 次"))
        assertEquals(3, distribution().sum())
        click("D6", exact = true)
        repeat(12) { click(if (it == 0) "掷" else "再掷", exact = true) }
        assertEquals(6, distribution().size)
        assertEquals(12, distribution().sum())
        click("清零", exact = true)
        assertTrue(has("还没掷过"))
    }

    @Test
    fun stopwatchLapsFollowTheClockAndCountdownFires() {
        open("实用", "秒表倒计时")
        click("开始", exact = true)
        advance(3000)
        click("计次", exact = true)
        advance(4500)
        click("计次", exact = true)
        click("暂停", exact = true)
        // Each click also lets half a second pass.
        val lap1 = seconds(rowValue("第 1 次"))
        val split2 = seconds(rowValue("第 2 次").substringAfter("单段 "))
        assertTrue("$lap1", lap1 in 3.0..4.0)
        assertTrue("$split2", split2 in 4.5..5.6)
        click("重置", exact = true)
        assertTrue(has("未开始") && !has("第 1 次"))

        click("倒计时", exact = true)
        click("1 分", exact = true)
        click("开始", exact = true)
        advance(30_000)
        assertTrue(has("倒计时中"))
        advance(31_000)
        assertTrue(has("时间到"))
    }

    @Test
    fun unitConvertFollowsTheInput() {
        open("实用", "单位换算")
        input("数值", "1")
        click("km", exact = true)
        assertEquals("1,000", rowValue("m"))
        assertTrue(rowValue("英里"), rowValue("英里").startsWith("0.621"))
        click("温度", exact = true)
        input("数值", "100")
        assertEquals("212", rowValue("°F"))
        input("数值", "-")
        assertTrue(has("读不出来"))
        input("数值", "")
        assertTrue(has("读不出来"))
    }

    /** The text of the QR code in a PNG, read back with zxing. */
    private fun decodeQr(png: ByteArray): String {
        val bmp = BitmapFactory.decodeByteArray(png, 0, png.size)
        val pixels = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val source = RGBLuminanceSource(bmp.width, bmp.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    private fun saveQr(): ByteArray {
        val before = media.files("Download/易川/图片/").keys
        waitUntil(what = "QR code") { has("保存到下载") }
        click("保存到下载")
        waitUntil(what = "saved QR") { has("✅ 已保存到") }
        return media.files("Download/易川/图片/").filterKeys { it !in before }.values.single()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun qrSavesAPngThatDecodesToTheText() {
        // Native graphics can't run the glass lens shader: the plain bar.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("yichuan", 0)
            .edit().putBoolean("liquid_glass", false).commit()
        open("实用", "二维码生成")
        input("文字 / 链接", "易川 https://example.org/测试")
        click("L · 7%")
        val low = saveQr()
        click("H · 30%")
        repeat(20) { Thread.sleep(25); idle(16) } // the code is made again off the main thread
        val high = saveQr()
        assertEquals("易川 https://example.org/测试", decodeQr(low))
        assertEquals("易川 https://example.org/测试", decodeQr(high))
        assertTrue(!low.contentEquals(high))
        input("文字 / 链接", "码".repeat(1200))
        waitUntil(what = "TooLong") { has("装不下") }
    }
}
