/*
 * UI tests for the 实用 and 趣味 tools: dice, stopwatch and countdown, unit converter, QR code, ruler,
 * protractor and colour picker. Each test opens a tool with open, acts through clicks, inputs and
 * coordinate touches, and reads results with rowValue, which takes the text that follows a label.
 * The idle override also lays out pending roots so that touches given as offsets land on the
 * controls where they are drawn. Time comes from advance, which moves the Robolectric clock and
 * lets the main looper run, and the tests that use native graphics first turn off the liquid_glass
 * preference.
 */
package io.github.quademex.yichuan

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import android.graphics.BitmapFactory
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import android.os.Looper
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.ByteArrayOutputStream
import java.util.Locale
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/** Tools → 实用 / 趣味: ruler, protractor, stopwatch, unit converter, QR code, colour picker, dice. */
class PracticalToolsTest : AppTest() {
    /**
     * start = false skips launch, for use after restart() when the activity is already up.
     */
    private fun open(group: String, tool: String, start: Boolean = true) {
        if (start) launch()
        tap(node("工具", exact = true))
        click(group, exact = true)
        click(tool, exact = true)
        idle(800)
    }

    /** Also lays out what changed, so that touches find the controls where they are drawn. */
    override fun idle(ms: Long) {
        super.idle(ms)
        // Only roots with pending measure or layout are laid out again.
        for (r in roots()) if (r.hasPendingMeasureOrLayout) r.measureAndLayoutForTest()
    }

    /**
     * Moves the clock on by [ms] at once; the stopwatch's tick (a real-time delay) then reads it.
     */
    private fun advance(ms: Long) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms))
        // Four rounds of a 40 ms real sleep followed by draining the main looper, so the tick's
        // real-time delay can end and its update can run.
        repeat(4) { Thread.sleep(40); shadowOf(Looper.getMainLooper()).idle() }
    }

    /** The counts of the distribution rows ("N 次 · P%"). */
    private fun distribution() = texts().mapNotNull { Regex("^(\\d+) 次 · ").find(it)?.groupValues?.get(1)?.toInt() }

    /**
     * Drops all text after the first ideographic space, then reads minutes:seconds, so "1:03.5"
     * gives 60 + 3.5 = 63.5.
     */
    private fun seconds(t: String) = t.substringBefore('　').split(':').let { it[0].toInt() * 60 + it[1].toDouble() }

    /**
     * The text node right after the last node equal to label; the last one is taken because a
     * label such as "m" can also appear earlier, for example on a chip.
     */
    private fun rowValue(label: String): String {
        val all = texts()
        return all[all.lastIndexOf(label) + 1]
    }

    @Test
    fun diceCountsRollsAndDistribution() {
        open("趣味", "抛硬币骰子")
        // The first press is labelled 掷 and every later one 再掷.
        repeat(3) { click(if (it == 0) "掷" else "再掷", exact = true) }
        assertTrue(has("已掷 3 次"))
        assertEquals(3, distribution().sum())
        click("D6", exact = true)
        repeat(12) { click(if (it == 0) "掷" else "再掷", exact = true) }
        // Twelve rolls of a D6 must give six distribution rows whose counts add up to 12.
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
        // 3 s on the clock plus the time the clicks let pass, so the first lap falls between 3 and
        // 4 s.
        assertTrue("$lap1", lap1 in 3.0..4.0)
        assertTrue("$split2", split2 in 4.5..5.6)
        click("重置", exact = true)
        assertTrue(has("未开始") && !has("第 1 次"))

        click("倒计时", exact = true)
        click("1 分", exact = true)
        click("开始", exact = true)
        // A 1-minute countdown: after 30 s it is still running, and after 61 s in total it has
        // fired.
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
        // 1 km shown as 1,000 m, with a grouping separator.
        assertEquals("1,000", rowValue("m"))
        assertTrue(rowValue("英里"), rowValue("英里").startsWith("0.621"))
        click("温度", exact = true)
        input("数值", "100")
        assertEquals("212", rowValue("°F"))
        // A lone minus sign and an empty field both count as unreadable.
        input("数值", "-")
        assertTrue(has("读不出来"))
        input("数值", "")
        assertTrue(has("读不出来"))
    }

    /** Native graphics can't run the glass lens shader: the plain bar. */
    private fun plainBar() {
        // commit() writes synchronously, so the preference is set before the tool opens.
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("yichuan", 0)
            .edit().putBoolean("liquid_glass", false).commit()
    }

    /** The text of the QR code in a PNG, read back with zxing. */
    private fun decodeQr(png: ByteArray): String {
        val bmp = BitmapFactory.decodeByteArray(png, 0, png.size)
        // getPixels fills ARGB ints row by row with a stride of the width, the layout
        // RGBLuminanceSource reads; QRCodeReader throws if no code is found.
        val pixels = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val source = RGBLuminanceSource(bmp.width, bmp.height, pixels)
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text
    }

    /**
     * Compares file names before and after the save and returns the one new file, so two saves in
     * one test give two separate PNGs.
     */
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
        plainBar()
        open("实用", "二维码生成")
        input("文字 / 链接", "易川 https://example.org/测试")
        // L and H are the lowest and highest error-correction levels; the two PNGs must differ and
        // both must decode to the same text.
        click("L · 7%")
        val low = saveQr()
        click("H · 30%")
        repeat(20) { Thread.sleep(25); idle(16) } // the code is made again off the main thread
        val high = saveQr()
        assertEquals("易川 https://example.org/测试", decodeQr(low))
        assertEquals("易川 https://example.org/测试", decodeQr(high))
        assertTrue(!low.contentEquals(high))
        // 1200 characters are more than a code can hold, so the tool reports 装不下.
        input("文字 / 链接", "码".repeat(1200))
        waitUntil(what = "TooLong") { has("装不下") }
    }

    @Test
    fun rulerFollowsXdpiAndKeepsItsCalibration() {
        open("实用", "尺子")
        val xdpi = activity.resources.displayMetrics.xdpi
        // xdpi is pixels per inch and an inch is 25.4 mm, so for example 254 dpi gives 10.000
        // px/mm.
        val estimate = xdpi / 25.4f
        assertEquals(String.format(Locale.US, "%.1f", xdpi), rowValue("xdpi / ydpi").substringBefore(" /"))
        assertEquals(String.format(Locale.US, "%.3f", estimate), rowValue("估算 px/mm"))
        assertTrue(has("现在用的是 xdpi 估算值"))
        click("+1%", exact = true)
        click("+1%", exact = true)
        click("−1%", exact = true)
        click("保存标定", exact = true)
        // Two +1% steps and one −1% step multiply to 1.01 × 1.01 × 0.99 ≈ 1.0099, shown as a
        // deviation of +1.0%; the value must outlast restart().
        val saved = String.format(Locale.US, "%.3f", estimate * 1.01f * 1.01f * 0.99f)
        restart()
        open("实用", "尺子", start = false)
        assertTrue(has("已标定：每毫米 $saved px"))
        assertEquals(saved, rowValue("实际 px/mm"))
        assertEquals("+1.0%", rowValue("标定偏差"))
        click("清除标定", exact = true)
        assertTrue(has("现在用的是 xdpi 估算值") && !has("清除标定"))
        assertEquals(String.format(Locale.US, "%.3f", estimate), rowValue("实际 px/mm"))
    }

    // A tall screen, so that the whole canvas is shown: touches reach only what is.
    @Test
    @Config(qualifiers = "h1200dp")
    fun protractorArmsReadTheirAngleAndSnap() {
        open("实用", "量角器")
        val density = activity.resources.displayMetrics.density
        // The lowest text node showing exactly [text].
        fun textNode(text: String) = nodes(merged = false).filter { n ->
            n.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true
        }.maxBy { it.boundsInRoot.top }
        fun bounds(text: String) = textNode(text).boundsInRoot
        val hint = textNode("拖动时对齐到")
        // The canvas spans the card's content width; its height follows the aspect ratio, and it
        // sits between the card title and the hint (Column gaps on both sides of an 8 dp spacer).
        val left = hint.boundsInRoot.left
        // The width runs from the hint's left edge to the right edge of the 168.0° text, taken as
        // the card's content width.
        val w = bounds("168.0°").right - left
        // Rounded to whole pixels, as the canvas height comes out in layout.
        val h = (w / 1.95f).roundToInt().toFloat()
        val titleBottom = bounds("量角器").bottom
        // The space between the title and the hint, minus the canvas and the 8 dp spacer, splits
        // into three equal gaps.
        val gap = (hint.boundsInRoot.top - titleBottom - h - 8 * density) / 3
        // The vertex sits at the horizontal centre of the canvas, 96% of the way down.
        val vertex = Offset(left + w * 0.5f, titleBottom + gap + h * 0.96f)
        val r = h * 0.92f * 0.8f
        // A point on the arm circle at deg, with y negated because screen y grows downward, given
        // relative to the hint node because drag takes offsets within that node.
        fun at(deg: Double) = vertex + Offset((r * cos(Math.toRadians(deg))).toFloat(), -(r * sin(Math.toRadians(deg))).toFloat()) - hint.positionInRoot
        // The arm nearer the touch follows it (B from 12°, A from 168°); the 1° step rounds 30.3°.
        drag(hint, at(12.0), at(30.3))
        // With A moved to 120° and B at 30°, the angle between them is 90°, and so is its
        // supplement.
        drag(hint, at(168.0), at(120.0))
        assertEquals("90.0°", rowValue("夹角"))
        assertEquals("90.0°", rowValue("补角"))
        assertEquals("30.0°", rowValue("臂 B 方位"))
        // The 5° step rounds 52.4° down to 50° (a move long enough to pass the touch slop).
        click("5°", exact = true)
        drag(hint, at(30.0), at(52.4))
        assertEquals("50.0°", rowValue("臂 B 方位"))
        // A at 120° and B at 50° leave an angle of 70°.
        assertEquals("70.0°", rowValue("夹角"))
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun colorPickerReadsTheTappedPixel() {
        plainBar()
        open("实用", "颜色取色器")
        val bmp = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)
        // The left half is pure red and the right half pure blue, so a tap at a quarter or three
        // quarters of the width hits a known colour.
        for (x in 0 until 200) for (y in 0 until 100) bmp.setPixel(x, y, if (x < 100) 0xFFFF0000.toInt() else 0xFF0000FF.toInt())
        val png = ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val uri = media.add("Pictures/", "two.png", "image/png", png)
        click("选一张图片")
        // The picker launch is captured rather than run; receiveResult then hands back the stored
        // image's uri.
        val started = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(uri))
        waitUntil(what = "decoded image") { has("已选图片") }
        assertEquals("200 × 100", rowValue("原图像素"))
        val image = node("已选图片")
        val box = image.size
        tap(image, Offset(box.width * 0.25f, box.height * 0.5f))
        assertEquals("#FF0000", rowValue("HEX"))
        assertEquals("255, 0, 0", rowValue("RGB"))
        // Pure red is hue 0° with full saturation and 50% lightness.
        assertEquals("0°, 100.0%, 50.0%", rowValue("HSL"))
        tap(image, Offset(box.width * 0.75f, box.height * 0.5f))
        assertEquals("#0000FF", rowValue("HEX"))
        assertEquals("240°, 100.0%, 50.0%", rowValue("HSL"))
        click("复制 HEX")
        val clip = context.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("#0000FF", clip.getItemAt(0).text.toString())
        assertTrue(has("已放进剪贴板：#0000FF"))
        // Cancelling the picker changes nothing.
        click("换一张")
        // A cancelled result has no data, and the image, HEX value and clipboard message must all
        // stay as they were.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals("#0000FF", rowValue("HEX"))
        assertTrue(has("已选图片") && has("已放进剪贴板：#0000FF"))
    }

    /**
     * A one-step drag with the same start and end point works as a press and release at that
     * offset.
     */
    private fun tap(n: SemanticsNode, at: Offset) = drag(n, at, at, steps = 1)
}
