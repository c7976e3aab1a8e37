/*
 * Turns the device light sensor feed into an illuminance screen. One lux figure is picked from the
 * feed's values array and shown as a large number, a log-scaled progress bar and two banded
 * labels. The figure normally comes from values[0]. When that is zero or negative, a later
 * component is used instead, and an extra card reports the swap. Without a sensor name, only an
 * unavailable card is drawn.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.hardware.Sensor
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.ui.loading.smoothProgress
import io.github.quademex.yichuan.view.tools.FactCard
import io.github.quademex.yichuan.view.tools.FactRow
import kotlin.math.log10

/** 光感 —— 照度用对数条（0.1→10⁵ lx 横跨六个数量级，线性条上卧室和夜里的差别看不见）。 */
@Composable
fun LightTool() {
    val feed = rememberSensorFeed(Sensor.TYPE_LIGHT)
    rememberFeedFrame(feed)
    val value = feed.values

    // A negative frame or an empty values array counts as no reading, so the texts show a dash and
    // lux falls back to 0.
    val valid = feed.frame >= 0L && value.isNotEmpty()
    val meas = if (valid) value[0] else 0f
    // values[0] 不是正数时，从后面的分量里找第一个落在合理范围内的照度值。
    val correctedIndex = if (valid && meas <= 0f && value.size > 1) {
        // Only runs when values[0] is at most 0 and more components exist. For values [0, 350,
        // 12], index 1 wins and lux becomes 350. If no component lies strictly between 0 and
        // 200000, lux keeps the values[0] reading.
        value.indices.drop(1).firstOrNull { value[it] > 0f && value[it] < 200_000f }
    } else null
    val lux = if (correctedIndex != null) value[correctedIndex] else meas

    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        if (feed.name == null) {
            FactCard("不可用", Icons.Filled.LightMode) {
                Text("这台设备没有光线传感器。", style = MaterialTheme.typography.bodySmall)
            }
            // Ends the Column content here, so none of the cards below are composed when there is
            // no sensor.
            return@Column
        }

        FactCard("照度", Icons.Filled.LightMode) {
            Text(if (valid) fmt("%,.1f lx", lux) else "—", style = MaterialTheme.typography.displaySmall)
            if (correctedIndex != null) {
                Text(
                    "读数取自 values[$correctedIndex] —— 本机 values[0] 恒为 ${fmt("%.2f", meas)}，" +
                        "不符合 Android 约定",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
            // The log scale maps 100 lx to (log10(100) + 1) / 6 = 0.5. Inputs are clamped to
            // 0.1..100000 first, so 0 or negative lux gives 0 instead of the log of a non-positive
            // number.
            val fraction = smoothProgress(luxToFraction(lux))
            LinearProgressIndicator(progress = { fraction }, modifier = Modifier.fillMaxWidth())
            Text(
                "刻度是对数的：10⁻¹ 到 10⁵ lx 横跨六个数量级，线性条上室内和夜里的差别会看不见。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        if (correctedIndex != null) {
            FactCard("厂商错位", Icons.Filled.LightMode) {
                Text(
                    "这颗光感的读数位置和标准不一致：按标准位置读出来是 0，" +
                        "真正的照度在另一个分量里。应用已经自动换到对的那个。",
                    style = MaterialTheme.typography.bodySmall,
                )
                FactRow("按标准位置读", fmt("%,.1f lx", meas))
                // value[correctedIndex] is the same number as lux here.
                FactRow("纠正后读数", fmt("%,.1f lx", value[correctedIndex]))
            }
        }

        FactCard("读数") {
            FactRow("照度（实际采用）", if (valid) fmt("%,.1f lx", lux) else "—")
            FactRow("系统分档", if (valid) lightBand(lux) else "—")
            FactRow("参考场景", if (valid) lightScene(lux) else "—")
            FactRow("传感器", feed.name ?: "—")
            FactRow("上报模式", "变化才报（on-change），所以事件数不会一直涨")
            FactRow("事件数", "%,d".format(feed.frame))
        }

        Text(
            "感光元件在屏幕上方，读数受手机朝向影响很大 —— 测房间亮度时别用手挡住顶部。\n" +
                "安卓用这个值决定自动亮度，所以它同时也是「系统认为环境多亮」的现值。本机这一栏被厂商错位了，" +
                "但系统自己的自动亮度并不受影响（它读的是分量表里正确的那一栏）。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * Thresholds are tested in ascending order and the first match wins, so 150 lx lands in the third
 * branch and anything from 5000 lx up takes the last.
 */
private fun lightBand(lux: Float): String = when {
    lux < 5f -> "暗（LIGHT_NO_MOON 以下）"
    lux < 20f -> "很暗（约 LIGHT_FULLMOON）"
    lux < 200f -> "昏暗（约 LIGHT_CLOUDY）"
    lux < 1000f -> "室内（约 LIGHT_OVERCAST）"
    lux < 5000f -> "明亮室内 / 阴天（约 LIGHT_SUNLIGHT）"
    else -> "阳光直射（LIGHT_SUNLIGHT_MAX）"
}

/** 场景参考 —— 不是厂商常量，是人眼对照尺。 */
private fun lightScene(lux: Float): String = when {
    // Uses the same first-match order as lightBand but with its own cut points. For example, 300
    // lx fails the first three tests and stops at the fourth.
    lux < 1f -> "无月夜"
    lux < 10f -> "满月夜 / 路灯下"
    lux < 100f -> "走廊、深夜的卧室"
    lux < 500f -> "普通室内照明"
    lux < 2000f -> "明亮办公室 / 阴天室外"
    lux < 20000f -> "多云白天"
    else -> "晴天户外"
}

/** log10 标定：0.1 lx → 0，10^5 lx → 1。 */
private fun luxToFraction(lux: Float): Float =
    ((log10(lux.coerceIn(0.1f, 100_000f)) + 1f) / 6f).coerceIn(0f, 1f)
