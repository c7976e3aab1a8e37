/*
 * Registers an Android sensor listener from Compose, copies each reading into a `SensorFeed`, and
 * turns that data into recomposition signals limited to a set rate. The listener writes the
 * `@Volatile` fields. `rememberFeedFrame` polls `count` once per display frame and publishes the
 * Compose-observed `frame` and `textTick`. Pair each feed with `rememberFeedFrame`, because only
 * that loop writes `frame` and `textTick`; without it, `frame` stays -1 and `textTick` stays 0.
 * `rememberDisplayFps` tracks the screen refresh rate. The remaining helpers format numbers in the
 * US locale, label accuracy levels and convert angles into 0–360 degrees and compass names.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import java.util.Locale
import kotlin.math.roundToInt

/**
 * One sensor's live feed.
 *
 * `values` and friends are `@Volatile` so readers on other threads see the freshest
 * snapshot, but they are NOT Compose state, so mutating them by themselves does not
 * trigger recompositions. [frame] and [textTick] are the Compose-observed counters.
 */
class SensorFeed(val type: Int) {
    /**
     * Empty until the first event. Each event swaps in a fresh copy, so a reader holding the
     * previous array never sees it change underneath it.
     */
    @Volatile var values: FloatArray = FloatArray(0)
    /** NO_CONTACT until the first accuracy callback, which [accuracyName] shows as not reported yet. */
    @Volatile var accuracy: Int = SensorManager.SENSOR_STATUS_NO_CONTACT
    /**
     * Set from `System.nanoTime()` when the event arrives, so callers of `stalenessMs` must pass a
     * `System.nanoTime()` reading. Zero means no event yet, which `hasData` and `stalenessMs` rely
     * on.
     */
    @Volatile var lastEventNanos: Long = 0L
    /**
     * Incremented once per event. `rememberFeedFrame` compares it against the last published value
     * to detect new samples.
     */
    @Volatile var count: Long = 0L

    /** Compose-observed frame counter; -1 until the first frame. */
    var frame by mutableLongStateOf(-1L)
    /**
     * Incremented at the text rate whether or not new samples arrived.
     */
    var textTick by mutableLongStateOf(0L)
    var name by mutableStateOf<String?>(null)
    /**
     * Flips to true once, on the first event, and is checked first so later events do not write
     * state again.
     */
    var started by mutableStateOf(false)

    val hasData: Boolean get() = lastEventNanos != 0L

    /** Age of the freshest event in milliseconds, or -1 if none received yet. */
    fun stalenessMs(nowNanos: Long): Long =
        if (lastEventNanos == 0L) -1L else (nowNanos - lastEventNanos) / 1_000_000L
}

/**
 * 注册传感器监听，把轴向数值写入 [SensorFeed]。
 * 切换 [type] 或 [delayUs] 会卸载旧监听并用新参数重建。
 */
@Composable
fun rememberSensorFeed(
    type: Int,
    delayUs: Int = SensorManager.SENSOR_DELAY_GAME,
): SensorFeed {
    val context = LocalContext.current
    // Keyed like the effect below, so changing `type` or `delayUs` also yields a fresh feed with
    // cleared values and counters.
    val feed = remember(type, delayUs) { SensorFeed(type) }
    DisposableEffect(type, delayUs) {
        val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
        val sensor = sm?.getDefaultSensor(type)
        // With no sensor service or no default sensor, nothing is registered, and `name` and
        // `started` stay at their initial values.
        if (sm == null || sensor == null) {
            return@DisposableEffect object : DisposableEffectResult {
                override fun dispose() {
                    // 无传感器可注册，卸载为空操作
                }
            }
        }
        feed.name = sensor.name
        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // SensorEvent 与其 values 数组可能被系统复用：复制出属于自己的数组，
                // 不直接持有 event.values 引用。
                feed.values = event.values.copyOf()
                feed.lastEventNanos = System.nanoTime()
                feed.count++
                if (!feed.started) feed.started = true
            }

            override fun onAccuracyChanged(s: Sensor, accuracy: Int) {
                feed.accuracy = accuracy
            }
        }
        // `delayUs` goes in as the sampling period. The `SENSOR_DELAY_*` constants are also
        // accepted there.
        sm.registerListener(listener, sensor, delayUs)
        object : DisposableEffectResult {
            override fun dispose() {
                sm.unregisterListener(listener)
            }
        }
    }
    return feed
}

/** 姿态帧（[SensorFeed.frame]）的默认刷新率（fps）。 */
const val POSE_TICK_FPS: Int = 120

/** 数字读数（[SensorFeed.textTick]）的默认刷新率（fps）。 */
const val TEXT_TICK_FPS: Int = 8

/** 相邻 VSync 间隔容差（纳秒）。节拍门限减此值，避免因定时抖动把刚好到点的帧判成"不够"而隔帧。 */
private const val VSYNC_TOLERANCE_NANOS: Long = 1_000_000L

/**
 * 查询 [view] 所在显示的刷新率（Hz），取整并钳制到 30–120。
 * display 为 null（View 未挂载）时按 60 计。
 */
private fun readDisplayFps(view: View): Int {
    val fps = view.display?.refreshRate ?: 60f
    // For example, 59.94 Hz becomes 60, 144 Hz is clamped to 120, and 24 Hz is raised to 30.
    return fps.roundToInt().coerceIn(30, 120)
}

/**
 * 当前显示刷新率（Hz），通过 [DisplayManager.DisplayListener] 在显示变化时更新。
 */
@Composable
fun rememberDisplayFps(): Int {
    val view = LocalView.current
    val context = LocalContext.current
    val fps = remember(view) { mutableIntStateOf(readDisplayFps(view)) }
    DisposableEffect(view, context) {
        val dm = context.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(id: Int) = Unit
            override fun onDisplayRemoved(id: Int) = Unit
            override fun onDisplayChanged(id: Int) {
                val next = readDisplayFps(view)
                // Writes only on a real change, so unrelated display events cause no
                // recomposition.
                if (next != fps.intValue) fps.intValue = next
            }
        }
        // Callbacks arrive on the main looper, so the state write happens on the main thread.
        dm?.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
        onDispose { dm?.unregisterDisplayListener(listener) }
    }
    return fps.intValue
}

/**
 * 在帧回调 [withFrameNanos] 上做两档限速：
 * - **姿态**（[poseFps]）：仅当有新样本（[SensorFeed.count] 变了）且距上次刷新已满姿态间隔时，
 *   把 [SensorFeed.frame] 设为当前 count。
 * - **数字**（[textFps]）：按固定频率递增 [SensorFeed.textTick]。
 */
@Composable
fun rememberFeedFrame(
    feed: SensorFeed,
    poseFps: Int = POSE_TICK_FPS,
    textFps: Int = TEXT_TICK_FPS,
) {
    LaunchedEffect(feed, poseFps, textFps) {
        // 姿态门限预扣容差，防止帧时抖动导致隔帧。
        val poseIntervalNs = 1_000_000_000L / poseFps.coerceAtLeast(1) - VSYNC_TOLERANCE_NANOS
        val textIntervalNs = 1_000_000_000L / textFps.coerceAtLeast(1)
        // Starting one interval in the past makes the first gate check pass.
        var lastPose = -poseIntervalNs // 首个样本立即到位
        var lastText = 0L
        // -1 differs from every count, including 0, so the first frame publishes `frame = 0` even
        // before any sample.
        var lastPoseCount = -1L // 上次已刷新到的 count，变化即有新样本
        while (true) {
            // Suspends until the next frame. The loop ends only when the effect is cancelled by a
            // key change or by leaving composition.
            val now = withFrameNanos { it }
            val count = feed.count
            // 姿态：有新样本，且距上次刷新已满姿态间隔
            if (count != lastPoseCount && now - lastPose >= poseIntervalNs) {
                lastPoseCount = count
                lastPose = now
                feed.frame = count
            }
            // 数字：按固定频率递增
            if (now - lastText >= textIntervalNs) {
                // Resets to `now` rather than adding the interval, so ticks snap to frame
                // boundaries. At 8 fps the interval is 125 ms; on a 60 Hz display, 7 frames (116.7
                // ms) fall short, so a tick lands every 8 frames, about 133 ms, or roughly 7.5 Hz.
                lastText = now
                feed.textTick++
            }
        }
    }
}

/** 格式化工具：固定美式小数位（避免不同地区逗号小数点）。 */
internal fun fmt(pattern: String, vararg args: Any?): String = String.format(Locale.US, pattern, *args)

/** The same, called on the pattern. */
@JvmName("fmtPattern")
internal fun String.fmt(vararg args: Any?): String = String.format(Locale.US, this, *args)

/** 精度等级文案。 */
internal fun accuracyName(accuracy: Int): String = when (accuracy) {
    SensorManager.SENSOR_STATUS_ACCURACY_HIGH -> "高"
    SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM -> "中"
    SensorManager.SENSOR_STATUS_ACCURACY_LOW -> "低"
    SensorManager.SENSOR_STATUS_UNRELIABLE -> "不可信（需要重新校准）"
    SensorManager.SENSOR_STATUS_NO_CONTACT -> "（还没报过）"
    else -> "未知 $accuracy"
}

/** 弧度 → 度。 */
internal fun Float.toDegrees(): Float = Math.toDegrees(toDouble()).toFloat()

/** 归一化到 [0, 360)。 */
internal fun Float.normalize360(): Float {
    // Kotlin's `%` keeps the sign of the dividend, so -30 % 360 = -30, which then becomes 330.
    val f = this % 360f
    return if (f < 0f) f + 360f else f
}

/** 度数 → 十六方位中文名。 */
internal fun cardinalName(deg: Float): String {
    val names = listOf("北", "东北偏北", "东北", "东北偏东", "东", "东南偏东", "东南", "东南偏南",
        "南", "西南偏南", "西南", "西南偏西", "西", "西北偏西", "西北", "西北偏北")
    // Adds half a 22.5° sector so each name is centred on its direction. 350 gives 361.25 / 22.5 =
    // 16.05, then 16 % 16 = 0, which is 北. 11.25 gives index 1.
    val idx = ((deg.normalize360() + 11.25f) / 22.5f).toInt() % 16
    return names[idx]
}
