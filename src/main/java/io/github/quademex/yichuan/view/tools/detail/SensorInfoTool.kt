/*
 * Builds a Compose screen that reports the device's sensors and lets the user sample one of them
 * live. SensorInfoTool reads the sensor list once. It keeps the types from ReadableTypes that have
 * a default sensor and shows them as chips, and the chosen Sensor is passed to LivePanel as its
 * key. LivePanel registers a listener at SENSOR_DELAY_GAME that only writes into a Live holder,
 * while a coroutine copies that holder into Compose state ten times a second and derives a
 * measured event rate about once a second. The remaining functions turn types, reporting modes,
 * floats and value arrays into display text.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.view.tools.FactCard
import io.github.quademex.yichuan.view.tools.FactRow
import java.util.Locale
import kotlin.math.abs
import kotlinx.coroutines.delay

private const val SENSOR_TYPE_DEVICE_PRIVATE_BASE = 65536

/**
 * The manager, the sorted list and the overview are remembered without keys, so they are computed
 * on first composition and reused on every recomposition.
 */
@Composable
fun SensorInfoTool() {
    val context = LocalContext.current
    val sensorManager = remember { context.getSystemService(Context.SENSOR_SERVICE) as SensorManager }
    // Sorting by type orders the full list card; sortedBy is stable, so sensors sharing a type
    // keep the order getSensorList returned.
    val sensors = remember { sensorManager.getSensorList(Sensor.TYPE_ALL).sortedBy { it.type } }
    val overview = remember { SensorOverview.read(sensorManager, sensors) }

    // 常用类型里本机有默认传感器的那些，可供实测
    val readableSensors = remember(sensorManager) {
        // The result keeps ReadableTypes order, which fixes both the chip order and which type is
        // chosen by default.
        ReadableTypes.mapNotNull { type ->
            sensorManager.getDefaultSensor(type)?.let { type to it }
        }
    }
    // Starts on the first readable type, or -1 when there is none; -1 makes selected null and
    // shows the fallback text.
    var selectedType by remember { mutableIntStateOf(readableSensors.firstOrNull()?.first ?: -1) }
    // Recomputed on every recomposition from selectedType, so a chip click turns into a different
    // Sensor here.
    val selected = readableSensors.firstOrNull { it.first == selectedType }?.second

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        FactCard(title = overview.title, icon = Icons.Filled.Sensors) {
            // A divider goes between rows only, never above the first one.
            overview.rows.forEachIndexed { index, (k, value) ->
                if (index > 0) HorizontalDivider()
                FactRow(k, value)
            }
        }

        FactCard(title = "实时读数", icon = Icons.Filled.Bolt) {
            if (selected == null) {
                Text(
                    "这台机器没有可读的常用传感器。",
                    style = MaterialTheme.typography.bodyMedium,
                )
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    readableSensors.forEach { (type, _) ->
                        FilterChip(
                            selected = type == selectedType,
                            onClick = { selectedType = type },
                            label = { Text(typeName(type)) },
                        )
                    }
                }
                // Passing the Sensor as key means switching chips gives LivePanel fresh counters,
                // a new listener and a new polling loop, while the old listener is unregistered by
                // onDispose.
                LivePanel(key = selected, sensor = selected, manager = sensorManager)
            }
        }

        FactCard(title = "全部传感器（${sensors.size} 个）", icon = Icons.AutoMirrored.Filled.List) {
            sensors.forEachIndexed { index, s ->
                if (index > 0) HorizontalDivider()
                SensorRow(s)
            }
        }

        Text(
            "全部零权限。\n" +
                "「量程」是这一项能报的最大绝对值，「分辨率」是它能分辨的最小变化 —— 分辨率比量程小五六个数量级是正常的。\n" +
                "「实测」那一行是当场数出来的事件数，会和请求速率对不上：系统会钳、驱动会省电，差几十个百分点都不奇怪。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** 实测一路传感器：50Hz 注册、大字号读数、下面列齐这一项的全部参数。 */
@Composable
private fun LivePanel(key: Sensor?, sensor: Sensor, manager: SensorManager) {
    // 回调只写 Live，界面定时从里面取读数
    val live = remember(key) { Live() }
    // All display state is keyed like live, so rate, peak and totals from one sensor never carry
    // over to the next.
    var values by remember(key) { mutableStateOf(floatArrayOf()) }
    // Stays -1 until the first onAccuracyChanged callback arrives.
    var accuracy by remember(key) { mutableIntStateOf(-1) }
    var actualHz by remember(key) { mutableFloatStateOf(0f) }
    var peakHz by remember(key) { mutableFloatStateOf(0f) }
    var total by remember(key) { mutableIntStateOf(0) }

    DisposableEffect(key) {
        live.reset()
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Copied because the framework may reuse the event's array; each event also stores
                // a new array reference, which is what lets the later state assignment register a
                // change.
                live.values = event.values.copyOf()
                live.count.incrementAndGet()
            }

            override fun onAccuracyChanged(s: Sensor?, a: Int) {
                live.accuracy = a
            }
        }
        manager.registerListener(
            listener,
            sensor,
            SensorManager.SENSOR_DELAY_GAME,
        )
        // Runs when the key changes or the panel leaves composition, so each panel keeps only one
        // listener registered at a time.
        onDispose { manager.unregisterListener(listener) }
    }

    LaunchedEffect(key) {
        var ticks = 0
        var lastTotal = 0
        // The loop never ends on its own; LaunchedEffect cancels it at the delay when the key
        // changes or the panel leaves composition.
        while (true) {
            delay(100) // 10Hz 刷读数
            // Sampling here caps redraws at about 10 Hz, however fast events arrive.
            values = live.values
            accuracy = live.accuracy
            total = live.count.get()
            // 每 10 次（约一秒）用事件数之差作为实测速率
            if (++ticks >= 10) {
                val hz = (total - lastTotal).toFloat()
                actualHz = hz
                // peakHz only rises, so it keeps the highest one-second count seen for this
                // sensor.
                if (hz > peakHz) peakHz = hz
                lastTotal = total
                ticks = 0
            }
        }
    }

    val rows = buildList {
        add("名称" to sensor.name)
        add("厂商" to sensor.vendor)
        addAll(
            listOf(
                "请求速率" to "50 Hz（SENSOR_DELAY_GAME，20 ms）",
                "实测" to "%.0f Hz".format(Locale.US, actualHz),
                "最小间隔" to "${sensor.minDelay}${if (sensor.minDelay in 1..4999) " µs（能跑到 200 Hz 以上）" else " µs"}",
            ),
        )
        // A maxDelay of 0 or less is left out rather than shown.
        if (sensor.maxDelay > 0) add("最大间隔" to "${sensor.maxDelay} µs")
        add("上报方式" to reportingModeName(sensor.reportingMode))
        add("唤醒型" to yesNo(sensor.isWakeUpSensor))
        add("动态传感器" to yesNo(sensor.isDynamicSensor))
        add("ID" to sensor.id.toString())
        add("精度" to accuracyName(accuracy))
        add("事件数" to "$total")
        addAll(listOf("量程" to pretty(sensor.maximumRange), "分辨率" to pretty(sensor.resolution), "功耗" to "%.2f mA".format(Locale.US, sensor.power), "版本" to sensor.version.toString()))
    }

    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            formatValues(sensor, values),
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.headlineSmall,
        )
        rows.forEach { (k, value) -> FactRow(k, value) }
    }
}

/**
 * Returns an empty string when the index is past the array end, so before the first event, or for
 * sensors that send fewer values, the axis label shows with no number. Example: fs = [9.81], i = 0
 * with 3 decimals gives "+9.810"; i = 1 gives "".
 */
private fun fv(fs: FloatArray, i: Int, decimals: Int = 3): String = if (i < fs.size) "%+.${decimals}f".format(Locale.US, fs[i]) else ""

private fun formatValues(
    sensor: Sensor,
    v: FloatArray,
): String = when (sensor.type) {
    Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_LINEAR_ACCELERATION, Sensor.TYPE_GRAVITY ->
        "x ${fv(v, 0)}\ny ${fv(v, 1)}\nz ${fv(v, 2)}   m/s²"
    Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED ->
        "x ${fv(v, 0, 1)}\ny ${fv(v, 1, 1)}\nz ${fv(v, 2, 1)}   µT"
    Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GYROSCOPE_UNCALIBRATED ->
        "x ${fv(v, 0)}\ny ${fv(v, 1)}\nz ${fv(v, 2)}   rad/s"
    Sensor.TYPE_LIGHT -> "${fv(v, 0, 1)}   lx"
    Sensor.TYPE_PRESSURE -> "${fv(v, 0, 2)}   hPa"
    Sensor.TYPE_PROXIMITY -> "${fv(v, 0, 1)}   cm"
    Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR ->
        "x ${fv(v, 0, 4)}\ny ${fv(v, 1, 4)}\nz ${fv(v, 2, 4)}\nw ${fv(v, 3, 4)}"
    Sensor.TYPE_RELATIVE_HUMIDITY -> "${fv(v, 0, 1)}   %"
    Sensor.TYPE_AMBIENT_TEMPERATURE -> "${fv(v, 0, 1)}   °C"
    // The event values are ignored for this type and the text is fixed.
    Sensor.TYPE_SIGNIFICANT_MOTION -> "（只在动起来时触发，没有数值）"
    Sensor.TYPE_STEP_DETECTOR -> "${fv(v, 0, 0)}   步（每次事件 +1）"
    Sensor.TYPE_STEP_COUNTER -> "${fv(v, 0, 0)}   步（开机以来累计）"
    Sensor.TYPE_HEART_RATE -> "${fv(v, 0, 0)}   次/分"
    else ->
        // 其他类型：逐个列出原始值
        v.mapIndexed { i, f -> "[$i] %+.4f".format(Locale.US, f) }.joinToString("\n").ifEmpty { "（还没收到事件）" }
}

@Composable
private fun SensorRow(sensor: Sensor) {
    // Emits three Texts straight into the caller's Column for each sensor: type, then name, then
    // the monospace parameter line.
    Text(
        "${typeName(sensor.type)} · type ${sensor.type}",
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.labelMedium,
    )
    Text(sensor.name, style = MaterialTheme.typography.bodyMedium)
    Text(
        "${sensor.vendor} · v${sensor.version} · 量程 ${pretty(sensor.maximumRange)}" +
            " · 分辨率 ${pretty(sensor.resolution)}\n" +
            "%.2f mA · 最小间隔 %d µs · %s%s".format(
                Locale.US,
                sensor.power,
                sensor.minDelay,
                reportingModeName(sensor.reportingMode),
                if (sensor.isWakeUpSensor) " · 唤醒型" else "",
            ),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontFamily = FontFamily.Monospace,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** 传感器类型编号对应的名字。 */
fun typeName(type: Int): String = when (type) {
    // The numbers follow Android's Sensor type constants; any type without a case, including
    // vendor-specific ones, shows as its bare number.
    1 -> "加速度计"
    2 -> "磁力计"
    3 -> "方向（已废弃）"
    4 -> "陀螺仪"
    5 -> "光线"
    6 -> "气压"
    7 -> "温度（已废弃）"
    8 -> "距离"
    9 -> "重力"
    10 -> "线性加速度"
    11 -> "旋转矢量"
    12 -> "相对湿度"
    13 -> "环境温度"
    14 -> "磁力计（未校准）"
    15 -> "游戏旋转矢量"
    16 -> "陀螺仪（未校准）"
    17 -> "显著运动"
    18 -> "步伐检测"
    19 -> "计步器"
    20 -> "地磁旋转矢量"
    21 -> "心率"
    28 -> "六自由度位姿"
    29 -> "静止检测"
    30 -> "运动检测"
    31 -> "心跳"
    34 -> "离身检测"
    35 -> "加速度计（未校准）"
    36 -> "铰链角度"
    37 -> "头部追踪"
    42 -> "航向"
    else -> "$type"
}

/**
 * Unknown modes fall back to the raw number, as typeName does.
 */
private fun reportingModeName(mode: Int): String = when (mode) {
    Sensor.REPORTING_MODE_CONTINUOUS -> "连续上报"
    Sensor.REPORTING_MODE_ON_CHANGE -> "变化才报"
    Sensor.REPORTING_MODE_ONE_SHOT -> "一次性"
    Sensor.REPORTING_MODE_SPECIAL_TRIGGER -> "特殊触发"
    else -> "$mode"
}

/**
 * Picks a format by magnitude, using abs so negative values land in the same band as positive
 * ones. Examples: 19.6133 gives "19.613"; 2.0 prints "2.000" and trims to "2"; 0.0012 gives
 * "0.0012"; 1e-7 gives "1.00e-07"; 1200.4 gives "1200". Trimming never eats integer zeros, because
 * both trimmed branches always contain a decimal point.
 */
private fun pretty(value: Float): String {
    val a = abs(value)
    return when {
        value == 0f -> "0"
        a >= 1000f -> "%.0f".format(Locale.US, value)
        a >= 1f -> "%.3f".format(Locale.US, value).trimEnd('0').trimEnd('.')
        a >= 0.001f -> "%.6f".format(Locale.US, value).trimEnd('0').trimEnd('.')
        else -> "%.2e".format(Locale.US, value)
    }
}

/** 可供实测的常用类型，选择项按这个顺序排列。 */
private val ReadableTypes = listOf(
    Sensor.TYPE_ACCELEROMETER,
    Sensor.TYPE_GYROSCOPE,
    Sensor.TYPE_MAGNETIC_FIELD,
    Sensor.TYPE_ROTATION_VECTOR,
    Sensor.TYPE_GRAVITY,
    Sensor.TYPE_LINEAR_ACCELERATION,
    Sensor.TYPE_LIGHT,
    Sensor.TYPE_PROXIMITY,
    Sensor.TYPE_PRESSURE,
    Sensor.TYPE_RELATIVE_HUMIDITY,
    Sensor.TYPE_AMBIENT_TEMPERATURE,
    Sensor.TYPE_STEP_COUNTER,
    Sensor.TYPE_STEP_DETECTOR,
    Sensor.TYPE_SIGNIFICANT_MOTION,
    Sensor.TYPE_HEART_RATE,
)
