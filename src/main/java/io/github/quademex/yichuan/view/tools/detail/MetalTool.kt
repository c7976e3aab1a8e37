/*
 * Turns magnetometer readings into a metal-detector screen. It takes the length of the three-axis
 * field vector, subtracts a baseline, and maps the difference onto a progress bar and a table of
 * readings. The baseline is either a value the user pinned with a button or the smallest magnitude
 * seen this session. Both baselines live in remembered state that the two buttons set or clear.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sensors
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.github.quademex.yichuan.ui.loading.smoothProgress
import io.github.quademex.yichuan.view.tools.FactCard
import io.github.quademex.yichuan.view.tools.FactRow

import kotlin.math.sqrt

/**
 * 测铁 = 主动找磁，但只能找铁磁性金属。
 */
@Composable
fun MetalTool() {
    // Reads the magnetic-field sensor at game rate; frame, values and name from this feed drive
    // everything below.
    val feed = rememberSensorFeed(Sensor.TYPE_MAGNETIC_FIELD, SensorManager.SENSOR_DELAY_GAME)
    rememberFeedFrame(feed)
    // Zero means nothing is pinned, and any positive value overrides the scan minimum.
    var manualBaseline by remember { mutableFloatStateOf(0f) }
    // 没有手动钉零时，基准取本次会话见过的最小 |B|：地磁本身就有几十 µT，不是 0。
    var scanMin by remember { mutableFloatStateOf(Float.MAX_VALUE) }
    // Availability is judged only by the sensor name; a null name shows the unavailable card
    // instead of the readings.
    val hasAxes = feed.name != null
    // Requires a non-negative frame and at least three values, which guards the index 0–2 reads
    // below.
    val present = feed.frame >= 0 && feed.values.size >= 3
    // Euclidean norm of the three axes; for example, axes (30, 0, 40) give 50 µT.
    val reading =
        if (!present) 0f
        else sqrt(feed.values[0] * feed.values[0] + feed.values[1] * feed.values[1] + feed.values[2] * feed.values[2])
    // 每次重组都用当前读数刷新扫描最小值。
    if (present && reading < scanMin) scanMin = reading
    // 基准优先级：手动钉零 > 本次扫描最小（MAX_VALUE = 无读数）> 0。
    val baseline = when {
        manualBaseline > 0f -> manualBaseline
        scanMin < Float.MAX_VALUE -> scanMin
        else -> 0f
    }
    // With the scan minimum as baseline, delta is never negative, since the minimum was just
    // lowered to at most this reading. Only a pinned baseline can go negative. For example, a
    // reading of 62 against a minimum of 48 gives 14, so progress is 0.28.
    val delta = if (!present || baseline <= 0f) 0f else reading - baseline
    // 增量按 0~50 µT 映射到进度条。
    val progress = (delta / 50f).coerceIn(0f, 1f)
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        if (!hasAxes) {
            FactCard("不可用", Icons.Filled.Sensors) {
                Text("此设备没有磁力计。")
            }
        } else {
            FactCard("磁场总强度", Icons.Filled.Sensors) {
                Text(if (present) "%,.2f µT".fmt(reading) else "—", style = MaterialTheme.typography.displaySmall)
                Text(if (present) "相对基准 %+,.2f µT".fmt(delta) else "—", style = MaterialTheme.typography.titleMedium)
                // The smoothed value reaches the indicator through a lambda.
                val smoothed = smoothProgress(progress)
                LinearProgressIndicator(progress = { smoothed }, modifier = Modifier.fillMaxWidth())
                Text(
                    "条形从 0 到 50 µT。靠近铁质物体增量通常是几 µT 到十几 µT；磁铁会直接顶满。负值说明磁力线被排开（抗磁性或磁铁反极）。",
                    style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            FactCard("读数") {
                FactRow("磁场总强度", if (present) "%,.2f µT".fmt(reading) else "—")
                // Uses the same manualBaseline > 0 test as the baseline choice above to label the
                // source.
                FactRow("基准", if (baseline > 0f) "%,.2f µT%s".fmt(baseline, if (manualBaseline > 0f) "（手动）" else "（本次最小）") else "—")
                FactRow("增量", if (present) "%+,.2f µT".fmt(delta) else "—")
                FactRow("三轴", if (present) "x %+.2f / y %+.2f / z %+.2f".fmt(feed.values[0], feed.values[1], feed.values[2]) else "—")
                FactRow("地磁参考", "本机纬度上地磁场约 25~65 µT，所以「零」不是 0")
                FactRow("传感器", feed.name ?: "—")
                FactRow("事件数", "%,d".format(feed.frame))
            }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // The handler re-checks present because the lambda captures the reading from the
                // composition that created it.
                OutlinedButton(
                    onClick = { if (present) manualBaseline = reading },
                    // 没有读数时不能钉零。
                    enabled = present
                ) { Text("钉零") }
                // Restores both sentinels, so the next reading starts a new scan minimum.
                OutlinedButton(
                    onClick = { manualBaseline = 0f; scanMin = Float.MAX_VALUE }
                ) { Text("重置") }
            }
            Text(
                "只能测铁磁性金属（铁 / 镍 / 钴 / 马口铁）。铜、铝、不锈钢、金、银测不到 —— 这是原理决定的，不是灵敏度不够。\n" +
                    "扬声器和振动马达就在机身里，所以基准必须在实际手持姿势下采：靠近磁铁之后要拿远、重新采基准；磁力计被磁化后要过一会儿才恢复。",
                style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}
