/*
 * Tests the sensor tools by adding Robolectric sensors to the activity's SensorManager, opening a
 * tool from the Tools tab, pushing readings with send and reading the rows shown. Every test adds
 * its sensors before it opens the tool, and the test with no sensor checks the 不可用 state.
 * Choreographer frames are paused, so the UI updates only when idle moves the clock; send
 * therefore idles for 300 ms after each event. The expected texts are worked out from the inputs:
 * a quaternion for heading and pitch, gravity components for tilt, the standard-atmosphere
 * altitude and field magnitudes.
 */
package io.github.quademex.yichuan

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowSensor
import org.robolectric.util.ReflectionHelpers
import kotlin.math.cos
import kotlin.math.sin

/** Issue 10: the sensor tools, opened from the Tools tab, fed by the device's SensorManager. */
class SensorToolsTest : AppTest() {
    /** The feeds ask for a frame on every frame: vsyncs then come only as idle() moves the clock. */
    @Before
    fun frameByFrame() = ShadowChoreographer.setPaused(true)

    /**
     * Looked up on each use, so it always reads the current activity's service.
     */
    private val manager get() = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager

    /** Puts a sensor of [type] called [name] on the device. */
    private fun sensor(type: Int, name: String): Sensor = ShadowSensor.newInstance(type).also {
        shadowOf(it).setName(name)
        // Sets the private mVendor field by reflection, so each sensor has a vendor string.
        ReflectionHelpers.setField(it, "mVendor", "测试厂")
        shadowOf(manager).addSensor(it)
    }

    /** The sensor reports [values]; a few frames pass. */
    private fun send(s: Sensor, vararg values: Float) {
        shadowOf(manager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(s).setValues(values).setTimestamp(System.nanoTime()).build(), s,
        )
        idle(300)
    }

    /** Tools tab → [group] → [tool], as a user does. */
    private fun open(group: String, tool: String) {
        tap(node("工具", exact = true)); idle(1000)
        click(group, exact = true); idle(1000)
        click(tool, exact = true); idle(1000)
    }

    /** The value shown under the row labelled [label]. */
    private fun row(label: String): String {
        val t = texts()
        // Takes the first node equal to label and fails, listing all texts, when no node matches.
        val i = t.indexOf(label)
        assertTrue("no row $label: $t", i >= 0)
        return t[i + 1]
    }

    /** A rotation vector turning the device by [deg] about the world's vertical axis (heading [deg] east of north). */
    private fun heading(deg: Double): FloatArray {
        // A unit quaternion (x, y, z, w) about z using half of −deg; for 90° h is −45°, giving z ≈
        // −0.707 and w ≈ 0.707.
        val h = Math.toRadians(-deg) / 2
        return floatArrayOf(0f, 0f, sin(h).toFloat(), cos(h).toFloat())
    }

    @Test
    fun compassShowsHeadingAndDirection() {
        launch()
        val rv = sensor(Sensor.TYPE_ROTATION_VECTOR, "融合旋转矢量")
        open("实用", "指南针")
        send(rv, *heading(0.0))
        assertEquals("0.0°", row("方位角"))
        assertEquals("北", row("方位"))
        send(rv, *heading(90.0))
        assertEquals("90.0°", row("方位角"))
        assertEquals("东", row("方位"))
        assertEquals("融合旋转矢量", row("传感器"))
        // 350° lies in the sector that wraps back to north.
        send(rv, *heading(350.0))
        assertEquals("北", row("方位"))
    }

    @Test
    fun compassWithoutSensorIsUnavailable() {
        launch()
        open("实用", "指南针")
        assertTrue(texts().toString(), has("不可用", exact = true))
        assertFalse(has("方位角", exact = true))
    }

    @Test
    fun levelReadsTiltAndZeroes() {
        launch()
        val acc = sensor(Sensor.TYPE_ACCELEROMETER, "加速度计 A")
        open("实用", "水平仪")
        send(acc, 0f, 0f, 9.81f)
        // Gravity entirely on z: the device lies flat, with no roll.
        assertEquals("+0.00°", row("横滚（右侧抬起为正）"))
        assertTrue(row("是否水平").startsWith("是"))
        val r = Math.toRadians(10.0)
        val p = Math.toRadians(5.0)
        // Roll 10°, pitch 5°: x = g·sin 10°, y = g·sin 5°, the rest on z.
        val x = 9.81 * sin(r); val y = 9.81 * sin(p)
        // z = √(g² − x² − y²) keeps the total at 9.81 m/s² while x and y carry the tilt.
        send(acc, x.toFloat(), y.toFloat(), Math.sqrt(9.81 * 9.81 - x * x - y * y).toFloat())
        assertEquals("+10.00°", row("横滚（右侧抬起为正）"))
        assertEquals("+5.00°", row("俯仰（顶端抬起为正）"))
        assertEquals("否", row("是否水平"))
        // Zeroing takes the current tilt as the reference, so both angles read +0.00°; 重置零点
        // restores the raw 10° and shows the zero point as 0 / 0.
        click("当前位置归零")
        assertEquals("+0.00°", row("横滚（右侧抬起为正）"))
        assertEquals("+0.00°", row("俯仰（顶端抬起为正）"))
        click("重置零点")
        assertEquals("+10.00°", row("横滚（右侧抬起为正）"))
        assertEquals("横滚 +0.00° / 俯仰 +0.00°", row("归零点"))
        // Free fall: too little gravity for an angle, the magnitude still shows.
        send(acc, 0f, 0f, 0.3f)
        assertEquals("传感器无数据", row("是否水平"))
        assertEquals("—", row("横滚（右侧抬起为正）"))
        assertEquals("0.300 m/s²", row("重力大小"))
    }

    @Test
    fun lightShowsLuxBandAndVendorColumn() {
        launch()
        val light = sensor(Sensor.TYPE_LIGHT, "光感 L")
        open("趣味", "光线亮度计")
        send(light, 123f)
        assertEquals("123.0 lx", row("照度（实际采用）"))
        assertEquals("昏暗（约 LIGHT_CLOUDY）", row("系统分档"))
        assertFalse(has("厂商错位", exact = true))
        // values[0] is 0 and values[1] is 456, so the tool takes values[1] as the lux, flags the
        // vendor column and still shows the standard position as 0.0 lx.
        send(light, 0f, 456f)
        assertEquals("456.0 lx", row("照度（实际采用）"))
        assertEquals("室内（约 LIGHT_OVERCAST）", row("系统分档"))
        assertTrue(has("厂商错位", exact = true))
        assertEquals("0.0 lx", row("按标准位置读"))
        assertTrue(has("读数取自 values[1]"))
        // No later component is a plausible lux: values[0] stands.
        send(light, 0f, 250_000f)
        assertEquals("0.0 lx", row("照度（实际采用）"))
        assertFalse(has("厂商错位", exact = true))
    }

    @Test
    fun barometerAltitudeZeroAndSeaLevel() {
        launch()
        val baro = sensor(Sensor.TYPE_PRESSURE, "气压计 B")
        open("趣味", "气压海拔")
        // 1013.25 hPa is standard sea-level pressure, hence 0.0 m.
        send(baro, 1013.25f)
        assertEquals("0.0 m", row("海拔（标准气压高度）"))
        click("就地归零")
        send(baro, 1000f)
        // Matches 44330 × (1 − (p/p₀)^(1/5.255)): 1000/1013.25 gives about 110.9 m.
        assertEquals("110.9 m", row("海拔（标准气压高度）"))
        assertEquals("+110.90 m（基准 1013.25 hPa）", row("相对基准的变化"))
        click("p₀ +1 hPa")
        // p₀ = 1014.25 hPa gives 119.2 m; two steps down to 1012.25 hPa give 102.6 m.
        assertEquals("119.2 m", row("海拔（标准气压高度）"))
        click("p₀ −1 hPa"); click("p₀ −1 hPa")
        assertEquals("102.6 m", row("海拔（标准气压高度）"))
        click("p₀ 归标准气压")
        assertEquals("110.9 m", row("海拔（标准气压高度）"))
    }

    @Test
    fun gyroShowsYawPitchRoll() {
        launch()
        val rv = sensor(Sensor.TYPE_ROTATION_VECTOR, "旋转矢量 G")
        open("趣味", "陀螺仪可视化")
        // Heading 90°, then the top lifted by 30° about the device's x axis.
        val yaw = heading(90.0)
        val a = Math.toRadians(30.0) / 2
        // A 30° turn about the device's x axis, again using half the angle.
        val q = floatArrayOf(sin(a).toFloat(), 0f, 0f, cos(a).toFloat())
        // Hamilton product yaw ⊗ pitch, as (x, y, z, w).
        val (x1, y1, z1, w1) = yaw
        val (x2, y2, z2, w2) = q
        send(rv, w1 * x2 + x1 * w2 + y1 * z2 - z1 * y2, w1 * y2 - x1 * z2 + y1 * w2 + z1 * x2,
            w1 * z2 + x1 * y2 - y1 * x2 + z1 * w2, w1 * w2 - x1 * x2 - y1 * y2 - z1 * z2)
        assertEquals("90.0°", row("偏航（绕竖直轴）"))
        assertEquals("+30.0°", row("俯仰（机顶抬起为正）"))
        assertEquals(0f, row("横滚（右侧抬起为正）").removeSuffix("°").toFloat(), 0.05f)
        assertEquals("朝上", row("屏幕面"))
        assertEquals("旋转矢量 G", row("名称"))
    }

    @Test
    fun metalMagnitudePinAndReset() {
        launch()
        val mag = sensor(Sensor.TYPE_MAGNETIC_FIELD, "磁力计 M")
        open("趣味", "金属探测")
        send(mag, 30f, 0f, 40f)
        // √(30² + 0² + 40²) = 50 µT, and as the only reading so far it is also the session minimum
        // used as the baseline.
        assertEquals("50.00 µT", row("磁场总强度"))
        assertEquals("50.00 µT（本次最小）", row("基准"))
        click("钉零")
        send(mag, 0f, 0f, 62f)
        // Pinning fixes the baseline at 50 µT, so a reading of 62 µT shows +12 µT.
        assertEquals("+12.00 µT", row("增量"))
        assertEquals("50.00 µT（手动）", row("基准"))
        click("重置")
        assertEquals("+0.00 µT", row("增量"))
        // After the reset the baseline becomes the lowest reading since the reset, which is the
        // current 62 µT.
        assertEquals("62.00 µT（本次最小）", row("基准"))
    }

    @Test
    fun dashboardListsCountsAndReadsLive() {
        launch()
        sensor(Sensor.TYPE_ACCELEROMETER, "加速度计 A1")
        sensor(Sensor.TYPE_ACCELEROMETER, "加速度计 A2")
        val light = sensor(Sensor.TYPE_LIGHT, "光感 L1")
        open("玩机", "传感器仪表盘")
        for (n in listOf("加速度计 A1", "加速度计 A2", "光感 L1")) assertTrue(n, has(n, exact = true))
        assertTrue(has("加速度计 · type 1", exact = true))
        // Types 1 and 5 are the values of Sensor.TYPE_ACCELEROMETER and Sensor.TYPE_LIGHT.
        assertTrue(has("光线 · type 5", exact = true))
        assertEquals("3 个", row("总数"))
        assertEquals("加速度计×2 · 光线×1", row("按类型分布"))
        click("光线", exact = true)
        // Sent directly, without send's idle; waitUntil polls until the live reading shows.
        shadowOf(manager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder().setSensor(light).setValues(floatArrayOf(321.5f)).setTimestamp(1).build(), light,
        )
        waitUntil(what = "live reading") { has("+321.5   lx", exact = true) }
        // Exactly one event has reached the selected light sensor's reading.
        assertEquals("1", row("事件数"))
    }
}
