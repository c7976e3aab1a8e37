/*
 * Draws a compass screen from the rotation-vector sensor feed. On each recomposition, the latest
 * vector is turned into a rotation matrix and then into azimuth, pitch and roll, and both the dial
 * and the readings card use these values. The dial's ticks and labels are rotated by the negative
 * heading around its center, while a pointer stays fixed at 12 o'clock, so the pointer reads the
 * heading against the turning dial. When the feed has no sensor name, only an unavailable card is
 * shown.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.hardware.Sensor
import android.hardware.SensorManager
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.view.tools.FactCard
import io.github.quademex.yichuan.view.tools.FactRow
import kotlin.math.cos
import kotlin.math.sin

private val DialColor = Color(0xFF10141A)
private val DialRingColor = Color(0x33FFFFFF)
private val TickMajorColor = Color(0xCCFFFFFF)
private val TickMinorColor = Color(0x55FFFFFF)
private val NorthColor = Color(0xFFEF5350)

@Composable
fun CompassTool() {
    val feed = rememberSensorFeed(Sensor.TYPE_ROTATION_VECTOR)
    rememberFeedFrame(feed)
    val measurer = rememberTextMeasurer()

    // getRotationMatrixFromVector needs at least three vector components, and the frame must be
    // non-negative. Until both hold, every heading, pitch and roll reading shows a dash.
    val hasData = feed.frame >= 0L && feed.values.size >= 3
    // These scratch arrays are remembered across recompositions and overwritten in place, so each
    // frame allocates nothing. The 9 slots hold a 3x3 matrix, and the 3 slots hold azimuth, pitch
    // and roll in radians.
    val rotationMatrix = remember { FloatArray(9) }
    val ori = remember { FloatArray(3) }
    var heading = 0f
    var pitch = 0f
    var roll = 0f
    if (hasData) {
        SensorManager.getRotationMatrixFromVector(rotationMatrix, feed.values)
        SensorManager.getOrientation(rotationMatrix, ori)
        // Only the azimuth goes through normalize360. Pitch and roll keep their sign, which the %+
        // formats below display.
        heading = ori[0].toDegrees().normalize360()
        pitch = ori[1].toDegrees()
        roll = ori[2].toDegrees()
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        if (feed.name == null) {
            FactCard("不可用", Icons.Filled.Explore) {
                Text(
                    "本设备没有 ROTATION_VECTOR 传感器（大量低端机 / 老机型如此），无法测向。",
                )
            }
            // This returns from the Column lambda only, so the compass, the readings and the notes
            // are all skipped.
            return@Column
        }

        FactCard("罗盘", Icons.Filled.Explore) {
            Canvas(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
                    .padding(vertical = 4.dp),
            ) {
                // The modifier's 1:1 aspect ratio makes the canvas square, so the dial fills it
                // edge to edge.
                val radius = size.minDimension / 2f
                val c = Offset(size.width / 2f, size.height / 2f)
                drawCircle(color = DialColor, radius = radius, center = c)
                drawCircle(
                    color = DialRingColor, radius = radius, center = c,
                    style = Stroke(width = 2f),
                )
                // 整个刻度环逆旋转 heading：12 点始终指向磁北
                withTransform({ rotate(degrees = -heading, pivot = c) }) {
                    // Ticks are drawn every 15°, 24 in all. The 8 that fall on multiples of 45 are
                    // longer, starting at 0.80 of the radius instead of 0.87, and thicker; all of
                    // them end at 0.94.
                    for (t in 0 until 360 step 15) {
                        // Angles run clockwise from 12 o'clock. x uses sin and y subtracts cos
                        // because canvas y grows downward, so t = 90 lands at (c.x + r, c.y), the
                        // right edge.
                        val rad = Math.toRadians(t.toDouble())
                        val major = t % 45 == 0
                        val r1 = radius * if (major) 0.80f else 0.87f
                        val r2 = radius * 0.94f
                        val color = if (major) TickMajorColor else TickMinorColor
                        drawLine(
                            color,
                            start = Offset(
                                c.x + (sin(rad) * r1).toFloat(),
                                c.y - (cos(rad) * r1).toFloat(),
                            ),
                            end = Offset(
                                c.x + (sin(rad) * r2).toFloat(),
                                c.y - (cos(rad) * r2).toFloat(),
                            ),
                            strokeWidth = if (major) 3f else 1.5f,
                        )
                    }
                    val labels = listOf(
                        Triple(0f, "北", NorthColor),
                        Triple(90f, "东", TickMajorColor),
                        Triple(180f, "南", TickMajorColor),
                        Triple(270f, "西", TickMajorColor),
                    )
                    for ((t, label, color) in labels) {
                        val rad = Math.toRadians(t.toDouble())
                        // At 0.66 of the radius, label centers sit inside the shortest tick start
                        // of 0.80.
                        val lr = radius * 0.66f
                        val p = Offset(
                            c.x + (sin(rad) * lr).toFloat(),
                            c.y - (cos(rad) * lr).toFloat(),
                        )
                        // Text is measured on every draw, with the font size scaled to 0.16 of the
                        // radius so labels grow with the dial. The labels are drawn inside the
                        // rotation, so the glyphs turn with the dial.
                        val tl = measurer.measure(
                            label,
                            TextStyle(
                                color = color,
                                fontSize = (radius * 0.16f).toSp(),
                                fontWeight = FontWeight.Bold,
                            ),
                        )
                        // Subtracting half the measured size centers the text on p instead of
                        // placing its top-left corner there.
                        drawText(
                            tl,
                            topLeft = Offset(
                                p.x - tl.size.width / 2f,
                                p.y - tl.size.height / 2f,
                            ),
                        )
                    }
                }
                // 固定指针：12 点方向的北侧尖端（箭头线）
                val (tip, shaft) = topPointer(c, radius)
                // This is drawn after the withTransform block ends, so the pointer stays fixed at
                // the top while the dial turns under it.
                drawLine(
                    color = NorthColor,
                    start = tip,
                    end = shaft,
                    strokeWidth = 5f,
                )
            }
        }

        FactCard("读数") {
            FactRow("方位角", if (hasData) "%.1f°".fmt(heading) else "—")
            FactRow("方位", if (hasData) cardinalName(heading) else "—")
            FactRow("俯仰", if (hasData) "%+.1f°".fmt(pitch) else "—")
            FactRow("横滚", if (hasData) "%+.1f°".fmt(roll) else "—")
            // Accuracy and sensor name are shown even before any data arrives, since they do not
            // depend on hasData.
            FactRow("精度", accuracyName(feed.accuracy))
            FactRow("传感器", feed.name ?: "—")
            // %,d groups the digits of the event count.
            FactRow("事件数", "%,d".format(feed.frame))
        }

        // The calibration hint appears for any accuracy status other than HIGH, but only once
        // readings exist.
        if (hasData && feed.accuracy != SensorManager.SENSOR_STATUS_ACCURACY_HIGH) {
            Text(
                "精度不是「高」。校正办法是拿着手机在空中画几个 8 字 —— 这是让系统重新拟合硬铁/软铁偏移的标准动作，转圈没用。",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
        // This note is always shown, whatever the data state.
        Text(
            "只承诺磁北，不承诺真北 —— 磁偏角要经纬度，那就要定位权限。方位角是传感器融合算出来的，不是磁力计直读；本机静止时磁力计直读能偏几十度。",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** 12 点方向指针：(tip, shaft)。 */
private fun topPointer(c: Offset, radius: Float): Pair<Offset, Offset> {
    // The tip sits just inside the rim at 0.99 of the radius, and the shaft ends at 0.72, so the
    // line crosses the whole tick band from 0.80 to 0.94.
    val tip = Offset(c.x, c.y - radius * 0.99f)
    val shaft = Offset(c.x, c.y - radius * 0.72f)
    return tip to shaft
}
