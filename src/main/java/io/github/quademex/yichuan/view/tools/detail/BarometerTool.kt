/*
 * Turns pressure-sensor readings into standard pressure altitude against an adjustable sea-level
 * reference p0, and shows the results in cards. altitudeMeters is the single conversion used both
 * for the absolute altitude and for the change from a captured reference pressure zeroP. p0 and
 * zeroP are remembered Compose state that only the buttons change. Each recomposition recomputes
 * every figure from the latest feed value.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.view.tools.FactCard
import io.github.quademex.yichuan.view.tools.FactRow
import kotlin.math.pow

/** 把气压换算成海拔：国际标准大气 barometric formula。[seaLevelHpa] 是用户以为的当地海平面气压。 */
private fun altitudeMeters(pressureHpa: Float, seaLevelHpa: Float): Float {
    // A non-positive pressure or reference returns 0 m instead of passing a zero or negative ratio
    // to pow; for example, p0 stepped down to 0 makes the altitude read 0.
    if (pressureHpa <= 0f || seaLevelHpa <= 0f) return 0f
    // h = 44330 * (1 - (p / p0) ^ 0.190295)
    return (44330.0 * (1.0 - (pressureHpa / seaLevelHpa).toDouble().pow(0.19029495718363465))).toFloat()
}

@Composable
fun BarometerTool() {
    val feed = rememberSensorFeed(Sensor.TYPE_PRESSURE, SensorManager.SENSOR_DELAY_UI)
    rememberFeedFrame(feed)

    var p0 by remember { mutableFloatStateOf(SensorManager.PRESSURE_STANDARD_ATMOSPHERE) }       // 设定海平面气压（hPa）
    var zeroP by remember { mutableFloatStateOf(0f) }          // 「就地归零」：记下当前气压，看之后的变化

    // A reading counts only when frame is non-negative and values has at least one element, so the
    // index 0 read below never touches an empty array.
    val hasReading = feed.frame >= 0 && feed.values.isNotEmpty()
    val pressure = if (hasReading) feed.values[0] else 0f

    Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.Start) {
        // A null sensor name selects the unavailable card, and none of the readings or buttons are
        // composed.
        if (feed.name == null) {
            FactCard(title = "不可用", icon = Icons.Filled.Speed) {
                Text("本机没有气压计。", style = MaterialTheme.typography.bodyMedium)
                Text(
                    "很多手机没这颗传感器，电脑更是。不强求，只是这页做不出来。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        } else {
            FactCard("海拔", Icons.Filled.Speed) {
                Text(
                    text = if (hasReading) fmt("%,.1f m", altitudeMeters(pressure, p0)) else "—",
                    style = MaterialTheme.typography.displaySmall
                )
                Text(
                    "按海平面气压 ${fmt("%.2f", p0)} hPa 算出来的标准气压高度。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall
                )
            }

            FactCard("读数") {
                FactRow("气压", if (hasReading) fmt("%,.2f hPa", pressure) else "—")
                FactRow("海拔（标准气压高度）", if (hasReading) fmt("%,.1f m", altitudeMeters(pressure, p0)) else "—")
                // Until the first zeroing there is no reference (zeroP is 0), so no change is shown.
                FactRow("相对基准的变化", if (hasReading && zeroP > 0f) fmt("%+.2f m（基准 %.2f hPa）", altitudeMeters(pressure, p0) - altitudeMeters(zeroP, p0), zeroP) else "—")
                FactRow("近地面换算", "每上升 8.4 m 掉 1 hPa")
                FactRow("传感器", feed.name ?: "—")
                // The frame value is shown as the event count unchanged, with grouping separators.
                FactRow("事件数", "%,d".format(feed.frame))
            }

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Zeroing stores the current pressure as zeroP, which turns on the relative-change
                // row. The button stays disabled until a reading exists.
                OutlinedButton(onClick = { if (hasReading) zeroP = pressure }, enabled = hasReading) { Text("就地归零") }
                OutlinedButton(onClick = { p0 = SensorManager.PRESSURE_STANDARD_ATMOSPHERE }) { Text("p₀ 归标准气压") }
                // p0 steps by 1 hPa with no bound, and each step shifts the absolute altitude by
                // roughly 8 m near sea level.
                OutlinedButton(onClick = { p0 += 1f }) { Text("p₀ +1 hPa") }
                OutlinedButton(onClick = { p0 -= 1f }) { Text("p₀ −1 hPa") }
            }
            Text(
                "p₀ 每差 1 hPa，海拔读数就差约 8.4 m。知道当地实况气压就把它调对；不知道的时候别信绝对值，只信「相对基准的变化」——p₀ 在几分钟内不会变，那个差值是真的。",
                color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall
            )
        }
    }
}
