/*
 * Drives each device tool of the 玩机 group through the UI under Robolectric. Every test first
 * plants a device state in the shadowed platform: build fields, a sticky battery intent,
 * file-system stats, memory info, display, cameras or network capabilities. It then launches the
 * app, opens the tool through the Tools tab with openTool, and asserts the exact strings the
 * screen formats from that state. Several tests then change the state or act on the screen, such
 * as a second battery broadcast, removing the camera service, closing the probe port or sending
 * multi-pointer touch events, and check that the screen follows.
 */
package io.github.quademex.yichuan

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.SystemClock
import android.util.Range
import android.util.Size
import android.view.MotionEvent
import androidx.compose.ui.platform.ViewRootForTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDisplay
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import java.net.InetAddress
import java.net.ServerSocket
import java.time.Duration

/** Issue 12: the device tools of the 玩机 group, each opened from the Tools tab. */
class DeviceToolsTest : AppTest() {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Taps the 工具 tab in the bottom bar, opens the 玩机 group, then the tool whose label matches
     * name exactly; the idle(1000) calls leave time for each screen to compose before the next
     * lookup, since click and has search only what is on screen at that moment.
     */
    private fun openTool(name: String) {
        tap(node("工具", exact = true))
        idle(1000)
        click("玩机", exact = true)
        click(name, exact = true)
        idle(1000)
    }

    @Test
    fun deviceInfoShowsBuildValuesAndUptime() {
        // The Build fields are static and read by the screen, so they must be set before launch();
        // RELEASE gives the 15 in 15（API 35）, while the API part is not set here and comes from
        // the SDK level the test runs on.
        ReflectionHelpers.setStaticField(Build::class.java, "BRAND", "Xiaomi")
        ReflectionHelpers.setStaticField(Build::class.java, "MANUFACTURER", "Xiaomi")
        ReflectionHelpers.setStaticField(Build::class.java, "MODEL", "23127PN0CC")
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "RELEASE", "15")
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SECURITY_PATCH", "2025-03-01")
        // Moves the uptime clock 26 h 3 min forward, which the screen must split into 1 day, 2
        // hours and 3 minutes: the expected text 1 天 2 小时 3 分.
        ShadowSystemClock.advanceBy(Duration.ofHours(26).plusMinutes(3))
        launch()
        openTool("设备信息总览")
        for (s in listOf("身份", "系统", "处理器与内存", "本次运行", "23127PN0CC", "2025-03-01", "15（API 35）")) {
            assertTrue(s, has(s, exact = true))
        }
        // The brand Xiaomi is expected to show as 小米, so the screen maps the brand rather than
        // printing the raw field.
        assertTrue(has("小米", exact = true))
        // Matched without exact, so the uptime may sit inside a longer line; the text list in the
        // message shows what was on screen when it fails.
        assertTrue(texts().toString(), has("1 天 2 小时 3 分"))
    }

    /**
     * Builds the battery broadcast the screen reads: level 80 over scale 100 gives 80%,
     * temperature 315 in tenths of a degree gives 31.5 °C, and 4100 mV gives 4.100 V.
     */
    private fun batteryIntent(level: Int) = Intent(Intent.ACTION_BATTERY_CHANGED)
        .putExtra(BatteryManager.EXTRA_LEVEL, level)
        .putExtra(BatteryManager.EXTRA_SCALE, 100)
        .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
        .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB)
        .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
        .putExtra(BatteryManager.EXTRA_VOLTAGE, 4100)

    @Test
    fun batteryShowsStickyIntentAndFollowsChanges() {
        // Sticky, so the screen receives this intent as soon as it registers for battery changes,
        // even though the broadcast goes out before launch.
        @Suppress("DEPRECATION") app.sendStickyBroadcast(batteryIntent(80))
        val bm = app.getSystemService(BatteryManager::class.java)
        // BATTERY_PROPERTY_CURRENT_NOW is in microamps: 1,500,000 µA shows as 1,500 mA, and with
        // the intent's 4.1 V the power is 4.1 × 1.5 = 6.15 W.
        shadowOf(bm).setIntProperty(BatteryManager.BATTERY_PROPERTY_CURRENT_NOW, 1_500_000)
        launch()
        openTool("电池与充电详情")
        for (s in listOf("80%", "充电中", "31.5 °C", "4.100 V（4100 mV）", "1,500 mA", "6.15 W")) {
            assertTrue("$s in ${texts()}", has(s, exact = true))
        }
        // A second sticky broadcast with level 81 and status full; idle() lets the screen's
        // receiver take it, so the new values must replace the old ones without reopening the
        // tool.
        @Suppress("DEPRECATION") app.sendStickyBroadcast(batteryIntent(81).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL))
        idle()
        assertTrue(has("81%", exact = true))
        assertTrue(has("已充满", exact = true))
    }

    @Test
    fun storageShowsStatFsAndMemoryInfo() {
        // 1000 blocks of 4 KiB, 250 free: 4000000 bytes used of 4096000.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 250, 250)
        // Memory in binary units: 8 GiB total and 2 GiB available give 6.00 GB used of 8.00 GB,
        // and the 512 MiB threshold shows as 512.00 MB.
        val am = app.getSystemService(ActivityManager::class.java)
        shadowOf(am).setMemoryInfo(ActivityManager.MemoryInfo().apply {
            totalMem = 8L shl 30; availMem = 2L shl 30; threshold = 512L shl 20
        })
        launch()
        openTool("存储与内存仪表")
        idle(2000)
        // With 4096-byte blocks the stats give 4,096,000 bytes total and 1,024,000 free, so
        // 3,072,000 used; divided by 1,048,576 these are 2.93 MB and 3.91 MB, and the free bytes
        // divided by 1024 are 1000.00 KB.
        assertTrue(texts().toString(), has("2.93 MB / 3.91 MB   ·   可用 1000.00 KB", exact = true))
        assertTrue(has("6.00 GB / 8.00 GB   ·   可用 2.00 GB", exact = true))
        assertTrue(has("512.00 MB", exact = true))
        // Storage (3,072,000 of 4,096,000 bytes) and memory (6 of 8 GB) both stand at 75%, so this
        // line is met by either.
        assertTrue(has("75%", exact = true))
    }

    /**
     * The qualifiers give a 360 × 800 dp screen at xxhdpi, which is 480 dpi or a scale of 3, so
     * the expected size is 1080 × 2400 px.
     */
    @Test
    @Config(qualifiers = "w360dp-h800dp-xxhdpi")
    fun screenShowsDisplayAndRunsColourTest() {
        // An activity's context is tied to its display, as on a device.
        System.setProperty("robolectric.createActivityContexts", "true")
        // The property is read when the activity is created, so it is set only around launch() and
        // cleared in finally so the tests that follow run without it.
        try { launch() } finally { System.clearProperty("robolectric.createActivityContexts") }
        // Set on the activity's own display after launch, the display the screen reads, which
        // gives the expected 120.00 Hz.
        Shadow.extract<ShadowDisplay>(activity.display).setRefreshRate(120f)
        openTool("屏幕规格 + 坏点检测")
        for (s in listOf("1080 × 2400 px", "480 dpi（物理 x480.0 / y480.0）", "120.00 Hz")) {
            assertTrue("$s in ${texts()}", has(s, exact = true))
        }
        // Starting the test opens the colour board in a second root over the activity, which is
        // why roots() grows to 2.
        click("开始测试")
        assertEquals(2, roots().size)
        // Each tap lands on the board's root semantics node and steps to the next of the 9
        // colours: after 8 taps the counter reads 9/9 on 50% grey, and the ninth tap closes the
        // board.
        val board = roots().last()
        repeat(8) { i ->
            assertTrue(texts().toString(), has("${i + 1}/9"))
            tap(board.semanticsOwner.rootSemanticsNode)
        }
        assertTrue(has("50% 灰　9/9"))
        tap(board.semanticsOwner.rootSemanticsNode)
        assertEquals(1, roots().size)
    }

    /**
     * Builds shadow CameraCharacteristics with one focal length and one aperture, the sensor's
     * pixel array, its ISO range and its exposure range in nanoseconds.
     */
    private fun camera(facing: Int, pixels: Size, focal: Float, aperture: Float, iso: Range<Int>, exposure: Range<Long>) =
        ShadowCameraCharacteristics.newCameraCharacteristics().also {
            val sc = Shadow.extract<ShadowCameraCharacteristics>(it)
            sc.set(CameraCharacteristics.LENS_FACING, facing)
            sc.set(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE, pixels)
            sc.set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(focal))
            sc.set(CameraCharacteristics.LENS_INFO_AVAILABLE_APERTURES, floatArrayOf(aperture))
            sc.set(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE, iso)
            sc.set(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE, exposure)
        }

    @Test
    fun cameraShowsOneCardPerCameraAndNoService() {
        val cm = app.getSystemService(CameraManager::class.java)
        // Exposure ranges are in nanoseconds: 20,000 ns shows as 20 µs, 2,000,000,000 as 2.0 s,
        // 33,333,333 as 1/30 s and 500,000,000 as 1/2 s.
        shadowOf(cm).addCamera("0", camera(CameraCharacteristics.LENS_FACING_BACK, Size(8160, 6144), 6.7f, 1.7f, Range(50, 6400), Range(20_000L, 2_000_000_000L)))
        shadowOf(cm).addCamera("1", camera(CameraCharacteristics.LENS_FACING_FRONT, Size(4000, 3000), 3.2f, 2.2f, Range(100, 3200), Range(33_333_333L, 500_000_000L)))
        launch()
        openTool("相机规格")
        // The cards fill in asynchronously, so the test waits for the front camera's card, the
        // second one, before checking any values.
        waitUntil(what = "camera cards") { has("镜头 1 · 前置", exact = true) }
        for (s in listOf("镜头 0 · 后置", "8160 × 6144", "6.70 mm", "f/1.7", "50 ~ 6400", "20 µs ~ 2.0 s",
            "4000 × 3000", "3.20 mm", "f/2.2", "100 ~ 3200", "1/30 s ~ 1/2 s")) {
            assertTrue("$s in ${texts()}", has(s, exact = true))
        }
        // 返回 leaves the tool and shows the 玩机 list again, which is why 相机规格 can be clicked
        // directly afterwards.
        click("返回", exact = true)
        // Removing the service from the activity's base context makes the camera lookup come back
        // empty when the tool is next opened, and the tool must then show the message instead of
        // cards.
        Shadow.extract<ShadowContextImpl>(activity.baseContext).removeSystemService(Context.CAMERA_SERVICE)
        click("相机规格", exact = true)
        waitUntil(what = "no camera service") { has("这台设备没有相机服务（CameraManager 取不到）。", exact = true) }
        assertFalse(has("镜头 0"))
    }

    @Test
    fun networkShowsTransportAndRunsProbes() {
        // The host-name probes must not reach an outside host: this machine resolves none.
        assumeTrue(runCatching { InetAddress.getByName("github.com") }.isFailure)
        // Cellular transport, the validated capability and 54,000 kbps downstream must show as 蜂窝,
        // the validated answer and 54.0 Mbps.
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        Shadow.extract<ShadowNetworkCapabilities>(caps).apply {
            addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            setLinkDownstreamBandwidthKbps(54_000)
        }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Port 0 lets the system pick a free loopback port; connections complete into the backlog
        // of 50 even though accept() is never called.
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val target = "127.0.0.1:${server.localPort}"
        // Points the IP probe at this socket; it is set before launch so the screen sees it when
        // the probes run.
        System.setProperty("yichuan.netdiag.ipTarget", target)
        launch()
        openTool("网络诊断")
        assertTrue(texts().toString(), has("蜂窝", exact = true))
        assertTrue(has("54.0 Mbps", exact = true))
        assertTrue(has("是（系统探测到可访问外网）", exact = true))

        click("开始测试")
        // The probes run in the background; the GitHub label marks that their rows are shown, with
        // up to 20 s allowed.
        waitUntil(20_000, "probes") { has("GitHub", exact = true) }
        // On a host with no name resolution, two rows carry a bare time in ms, two rows name the
        // local target with no DNS time and a TCP time, and two rows report that the name did not
        // resolve.
        assertEquals(texts().toString(), 2, texts().count { it.matches(Regex("\\d+ ms")) })
        assertEquals(2, texts().count { it.matches(Regex("${Regex.escape(target)} · DNS — · TCP \\d+ ms")) })
        assertEquals(2, texts().count { it == "解析失败" })

        // Closing the socket refuses new connections, so on the second run the two probes that
        // reached it must show 不通 while the name probes still fail to resolve.
        server.close()
        click("开始测试")
        waitUntil(20_000, "probes on a closed port") { has("不通", exact = true) }
        assertEquals(2, texts().count { it == "不通" })
        assertEquals(2, texts().count { it == "解析失败" })
    }

    /** Sends one event with the given pointers (id to x, y) to the view. */
    private fun touch(view: android.view.View, down: Long, action: Int, vararg p: Pair<Int, Pair<Float, Float>>) {
        // One PointerProperties and one PointerCoords per pair, in the order given; that order
        // sets the pointer index that POINTER_DOWN and POINTER_UP refer to.
        val props = p.map { (id, _) -> MotionEvent.PointerProperties().apply { this.id = id; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = p.map { (_, xy) -> MotionEvent.PointerCoords().apply { x = xy.first; y = xy.second; pressure = 0.5f; size = 0.1f } }
        // The down time stays the one passed in for the whole gesture while the event time is now;
        // dispatch is synchronous, so the event can be recycled right after.
        val e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, p.size, props.toTypedArray(), coords.toTypedArray(),
            0, 0, 1f, 1f, 0, 0, android.view.InputDevice.SOURCE_TOUCHSCREEN, 0)
        view.dispatchTouchEvent(e)
        e.recycle()
    }

    @Test
    fun touchBoardDrawsTwoTrails() {
        // The board ticks every frame while open: frames come from the clock, not from each request.
        ShadowChoreographer.setPaused(true)
        launch()
        openTool("多点触控轨迹")
        click("看轨迹", exact = true)
        // 看轨迹 opens the board in a new root; its Android view receives the raw motion events.
        val view = (roots().last() as ViewRootForTest).view
        val t0 = SystemClock.uptimeMillis()
        touch(view, t0, MotionEvent.ACTION_DOWN, 0 to (60f to 300f))
        // Pointer index 1 is packed above ACTION_POINTER_INDEX_SHIFT, so this marks the second
        // pair, id 1 at x 220, as the finger that went down.
        touch(view, t0, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0 to (60f to 300f), 1 to (220f to 300f))
        // Five moves of 20 px each take both fingers from y 300 to 400; idle(16) after each lets
        // about one frame pass while the choreographer is paused, so the board can sample each
        // position.
        for (i in 1..5) {
            touch(view, t0, MotionEvent.ACTION_MOVE, 0 to (60f to 300f + 20 * i), 1 to (220f to 300f + 20 * i))
            idle(16)
        }
        idle()
        assertTrue(texts().toString(), has("当前 2 点    最大同时 2 点", exact = true))
        assertTrue(has("#0 手指"))
        assertTrue(has("#1 手指"))
        // Pointer index 1 lifts first, then ACTION_UP ends pointer 0; afterwards no finger is
        // down, but the maximum and the two trails remain.
        touch(view, t0, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0 to (60f to 400f), 1 to (220f to 400f))
        touch(view, t0, MotionEvent.ACTION_UP, 0 to (60f to 400f))
        idle()
        assertTrue(texts().toString(), has("当前 0 点    最大同时 2 点", exact = true))
        assertTrue(has("轨迹 2 条"))
        // 清空 resets both the trails and the maximum count, not just the current points.
        click("清空", exact = true)
        assertTrue(texts().toString(), has("当前 0 点    最大同时 0 点", exact = true))
        assertTrue(has("轨迹 0 条"))
        // More than one 返回 is on screen while the board is open; the last one belongs to the
        // board, and closing it leaves only the activity's root.
        click("返回", exact = true, index = texts().count { it == "返回" } - 1)
        assertEquals(1, roots().size)
        assertTrue(has("看轨迹", exact = true))
    }
}
