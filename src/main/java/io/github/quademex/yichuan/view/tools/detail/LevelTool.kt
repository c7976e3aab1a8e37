/*
 * Turns accelerometer readings into an electronic level. On each composition it reads the latest
 * gravity vector from the sensor feed and derives roll and pitch as the arcsines of the x and y
 * components divided by the vector's length. It derives the angle from horizontal as the arccosine
 * of z over that length. Two remembered offsets hold a user-chosen zero point, which is subtracted
 * from roll and pitch only. These values drive the Canvas bubble, the readouts and the level
 * check.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.hardware.Sensor
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.hypot
import kotlin.math.sqrt

import io.github.quademex.yichuan.view.tools.FactCard
import io.github.quademex.yichuan.view.tools.FactRow

/** 仪表盘阈值：横滚与俯仰的合成倾角小于该值才判「水平」。 */
private const val LEVEL_TOLERANCE_DEG = 0.5f
private const val MAX_TILT_DEG = 20f   // 气泡偏离满行程所对应的倾角

private val PlateColor = Color(0xFF10141A)
private val PlateRingColor = Color(0x33FFFFFF)
private val LevelColor = Color(0xFF4FC3F7)
private val LevelOkColor = Color(0xFF81C784)

/**
 * 电子水平仪：顶视圆形水泡 + 横滚/俯仰/总倾角读数 + 调零。
 * 只用加速度计（重力向量）推导倾角：
 * 横滚=asin(x/g)，俯仰=asin(y/g)，与水平面夹角=acos(z/g)。
 */
@Composable
fun LevelTool() {
    val feed = rememberSensorFeed(Sensor.TYPE_ACCELEROMETER)
    rememberFeedFrame(feed)

    var rollOffset by remember { mutableStateOf(0f) }
    var pitchOffset by remember { mutableStateOf(0f) }

    // A missing component falls back to 0, and g stays 0 unless all three components exist, which
    // keeps hasData false.
    val ax = feed.values.getOrNull(0) ?: 0f
    val ay = feed.values.getOrNull(1) ?: 0f
    val az = feed.values.getOrNull(2) ?: 0f
    val g = if (feed.values.size >= 3) sqrt(ax * ax + ay * ay + az * az) else 0f
    // A negative frame counts as no reading yet. Requiring g above 0.5 m/s² keeps the divisor in
    // asin and acos away from zero.
    val hasData = feed.frame >= 0L && g > 0.5f

    // For example, ax = 4.905 with g = 9.81 gives asin(0.5) = 30°, and with rollOffset = 30° the
    // reading becomes 0°.
    val rollNow = if (hasData) ax.toDegreesFromAsin(g) - rollOffset else 0f
    val pitchNow = if (hasData) ay.toDegreesFromAsin(g) - pitchOffset else 0f
    val totalNow = if (hasData) {
        // This angle is taken from raw z, so zeroing does not change it; lying flat with z equal
        // to g gives acos(1) = 0°.
        Math.toDegrees(acos((az / g).coerceIn(-1f, 1f).toDouble())).toFloat()
    } else 0f

    // Roll and pitch combine as a vector: 0.3° and 0.3° give about 0.42° and count as level, while
    // 0.4° and 0.4° give about 0.57° and do not.
    val isLevel = hasData && hypot(rollNow, pitchNow) < LEVEL_TOLERANCE_DEG

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        FactCard("气泡", Icons.Filled.Straighten) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .padding(vertical = 4.dp),
            ) {
                val cx = size.width / 2f
                val cy = size.height / 2f
                val radius = size.minDimension / 2f
                val center = Offset(cx, cy)

                // 底盘
                drawCircle(PlateColor, radius, center)
                // 三圈同心环
                for (k in listOf(1f, 2f / 3f, 1f / 3f)) {
                    // The bubble's offset is linear in tilt, so while neither axis is clamped the
                    // rings mark about 20°, 13.3° and 6.7° of combined tilt.
                    drawCircle(PlateRingColor, radius * k, center, style = Stroke(width = 2f))
                }
                // 十字准线
                drawLine(PlateRingColor, Offset(cx - radius, cy), Offset(cx + radius, cy), strokeWidth = 2f)
                drawLine(PlateRingColor, Offset(cx, cy - radius), Offset(cx, cy + radius), strokeWidth = 2f)
                // 中心参考点（水平时气泡应落在这里）
                val centerColor = if (isLevel) LevelOkColor else LevelColor
                drawCircle(centerColor.copy(alpha = if (isLevel) 0.35f else 0.15f), radius * 0.025f, center)

                if (hasData) {
                    // Each axis is clamped on its own at MAX_TILT_DEG: 10° of roll moves the
                    // bubble half a radius right, and 30° pins it to the edge.
                    val nx = (rollNow / MAX_TILT_DEG).coerceIn(-1f, 1f)
                    // pitchNow>0 时气泡往屏幕上方移
                    val ny = (pitchNow / MAX_TILT_DEG).coerceIn(-1f, 1f)
                    val bx = cx + nx * radius
                    // Screen y grows downward, hence the minus sign.
                    val by = cy - ny * radius

                    // 气泡
                    val bubbleColor = if (isLevel) LevelOkColor else LevelColor
                    drawCircle(bubbleColor.copy(alpha = 0.25f), radius * 0.22f, Offset(bx, by))  // 光晕
                    drawCircle(bubbleColor, radius * 0.13f, Offset(bx, by))  // 实心气泡
                }
            }
        }

        FactCard("读数") {
            FactRow("横滚（右侧抬起为正）", if (hasData) fmt("%+.2f°", rollNow) else "—")
            FactRow("俯仰（顶端抬起为正）", if (hasData) fmt("%+.2f°", pitchNow) else "—")
            FactRow("与水平面夹角", if (hasData) fmt("%.2f°", totalNow) else "—")
            FactRow("是否水平", if (!hasData) "传感器无数据" else if (isLevel) "是（< ${fmt("%.1f", LEVEL_TOLERANCE_DEG)}°）" else "否")
            // This value is shown whenever a frame exists, even when g is too small for hasData,
            // so a weak reading stays visible.
            FactRow("重力大小", if (feed.frame >= 0L) fmt("%.3f m/s²", g) else "—")
            FactRow("归零点", fmt("横滚 %+.2f° / 俯仰 %+.2f°", rollOffset, pitchOffset))
        }

        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = {
                    if (hasData) {
                        // The stored values are the absolute angles, not the offset-corrected
                        // ones, so zeroing twice in the same pose gives the same point. Indexing
                        // is in range because hasData requires all three components.
                        rollOffset = feed.values[0].toDegreesFromAsin(g)
                        pitchOffset = feed.values[1].toDegreesFromAsin(g)
                    }
                },
                enabled = hasData,
            ) { Text("当前位置归零") }
            // This button is always enabled, since clearing the offsets needs no sensor data.
            OutlinedButton(onClick = { rollOffset = 0f; pitchOffset = 0f }) {
                Text("重置零点")
            }
        }

        Text(
            text = "重力大小应始终在 9.81 m/s² 附近 —— 差太多说明这个传感器没标定好。" +
                "零权限；加速度计只测重力方向，测不出「转得多快」，" +
                "所以这里没有陀螺仪那种漂移。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** 分量除以重力大小后取 asin，结果为角度。 */
private fun Float.toDegreesFromAsin(g: Float): Float =
    Math.toDegrees(asin((this / g).coerceIn(-1f, 1f).toDouble())).toFloat()
