/*
 * Measures the angle between two draggable arms drawn over a half-disc protractor, entirely from
 * touch positions on the canvas. Three state values drive everything: the two arm directions in
 * degrees (counterclockwise from the right-hand direction, y up) and the index of the selected
 * snap step. A drag turns the finger's position relative to the vertex into a direction, snaps it
 * to the step, and writes it into whichever arm was nearer when the drag began. angleBetween folds
 * the two directions into an angle between 0 and 180°, which feeds the large readout, the label
 * drawn on the canvas and the rows in the readings card.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.view.tools.DenseFactRow
import io.github.quademex.yichuan.view.tools.FactCard
import io.github.quademex.yichuan.view.tools.FactRow
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Screen protractor. Two arms meet at the protractor's vertex; a drag moves whichever arm is
 * nearer the touch. Angles are derived in screen coordinates, with no sensor involved.
 *
 * Each touch point carries ~1–2 mm of error, so the reading is typically ±1°. Dragging snaps
 * the arm direction to the selected step (0.1°, 1° or 5°).
 */
@Composable
fun ProtractorTool() {
    // Starting values of 168 and 12 give an angle of 156° before any drag.
    var armADeg by remember { mutableFloatStateOf(168f) } // degrees, standard math orientation
    var armBDeg by remember { mutableFloatStateOf(12f) }
    var snap by remember { mutableIntStateOf(1) } // index into step list
    // Any index other than 0 or 1 falls through to the 5° step, so the chip order below must match
    // these branches.
    val snapDeg = when (snap) {
        0 -> 0.1f
        1 -> 1f
        else -> 5f
    }

    // Recomputed on every recomposition from the two arm states, so each drag write refreshes all
    // three readouts at once.
    val angle = angleBetween(armADeg, armBDeg)
    val onSurface = MaterialTheme.colorScheme.onSurface
    val stroke = MaterialTheme.colorScheme.surfaceVariant
    val armAColor = MaterialTheme.colorScheme.primary
    val armBColor = MaterialTheme.colorScheme.tertiary
    val numberColor = MaterialTheme.colorScheme.primary
    // The paints are rebuilt only when the theme colour changes, and their sizes are raw pixels
    // that do not scale with density.
    val tickLabelPaint = remember(onSurface) { textPaint(onSurface, 26f) }
    val numberPaint = remember(numberColor) { textPaint(numberColor, 60f) }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        FactCard(title = "夹角", icon = Icons.Filled.Straighten) {
            Text(
                "${fmt1(angle)}°",
                style = MaterialTheme.typography.displaySmall,
                color = MaterialTheme.colorScheme.primary,
            )
            Text(
                "拖动两条臂，让它们各贴住物体的一条边。两条臂都能拖。",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        FactCard(title = "量角器") {
            Canvas(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(1.95f)
                    .pointerInput(snapDeg) {
                        // Pick the arm nearer the touch at drag start; it follows the finger
                        // for the rest of the gesture.
                        var followA = true
                        // Keying pointerInput on snapDeg restarts this detector when a different
                        // step is chosen, so the new step is captured. The arm directions are read
                        // and written through state, so they need no key. The arm is set from the
                        // finger's absolute position rather than the drag delta, which makes it
                        // point straight at the finger.
                        detectDragGestures(
                            onDragStart = { start ->
                                followA = nearerIsA(start, size.width.toFloat(), size.height.toFloat(), armADeg, armBDeg)
                            },
                            onDrag = { change, _ ->
                                val (cx, cy) = vertex(size.width.toFloat(), size.height.toFloat())
                                val dx = change.position.x - cx
                                val dy = cy - change.position.y // screen y down → math y up
                                val raw = Math.toDegrees(atan2(dy.toDouble(), dx.toDouble())).toFloat()
                                val ideal = snapTo(raw, snapDeg)
                                if (followA) armADeg = ideal else armBDeg = ideal
                            },
                        )
                    },
            ) {
                // The radius is 92% of the shorter side. For example, on a 390×200 canvas this
                // gives a radius of 184 and a vertex at y 192, so the top of the fan sits 8 px
                // below the edge.
                val (cx, cy) = vertex(size.width, size.height)
                val radius = min(size.width, size.height) * 0.92f

                // Protractor body: a 180° fan with ticks every 1°, major and labelled every 10°.
                drawArc(
                    color = stroke,
                    startAngle = 180f,
                    sweepAngle = 180f,
                    useCenter = true,
                    topLeft = Offset(cx - radius, cy - radius),
                    size = Size(radius * 2, radius * 2),
                )
                // Each degree is placed counterclockwise from the right-hand end. Sine is
                // subtracted from cy because screen y grows downward.
                for (deg in 0..180) {
                    val rad = Math.toRadians(deg.toDouble())
                    val outer = radius
                    val outerX = cx + (outer * cos(rad)).toFloat()
                    val outerY = cy - (outer * sin(rad)).toFloat()
                    val major = deg % 10 == 0
                    // Major ticks reach 12% of the radius inward, and minor ones reach 6%.
                    val inner = outer * if (major) 0.88f else 0.94f
                    val innerX = cx + (inner * cos(rad)).toFloat()
                    val innerY = cy - (inner * sin(rad)).toFloat()
                    drawLine(
                        color = onSurface.copy(alpha = if (major) 0.75f else 0.3f),
                        start = Offset(innerX, innerY),
                        end = Offset(outerX, outerY),
                        strokeWidth = if (major) 1.6.dp.toPx() else 1.0.dp.toPx(),
                    )
                    if (major) {
                        // The printed scale runs opposite to the arm directions. For example, arm
                        // A at 168° points at the tick labelled 12.
                        val label = (180 - deg).toString() // 0 at the left end, 180 at the right
                        val labelRadius = outer * 0.72f
                        val lx = cx + (labelRadius * cos(rad)).toFloat()
                        val ly = cy - (labelRadius * sin(rad)).toFloat()
                        // The x shift of 26, 18 or 9 px for three-, two- or one-digit labels
                        // roughly centres the text on its tick. The +9 drops the baseline so the
                        // digits sit near the tick's radius.
                        drawContext.canvas.nativeCanvas.drawText(
                            label,
                            lx - (if (label.length > 2) 26f else if (label.length > 1) 18f else 9f),
                            ly + 9f,
                            tickLabelPaint,
                        )
                    }
                }

                // The two arms, independently coloured so you know which one you're dragging.
                val armLength = radius * 0.98f
                // Arm B is drawn second, so it covers arm A where the two overlap.
                drawArm(cx, cy, armLength, armADeg, armAColor)
                drawArm(cx, cy, armLength, armBDeg, armBColor)

                // The measured wedge, tinted, so the angle is something you see not just read.
                val start = min(armADeg, armBDeg)
                val sweep = abs(armADeg - armBDeg)
                // drawArc measures angles clockwise on screen, so both values are negated to sweep
                // counterclockwise from the smaller direction. For example, arms at 168 and 12
                // give start -12 and sweep -156.
                drawArc(
                    color = numberColor.copy(alpha = 0.18f),
                    startAngle = -start,
                    sweepAngle = -sweep,
                    useCenter = true,
                    topLeft = Offset(cx - radius * 0.42f, cy - radius * 0.42f),
                    size = Size(radius * 0.84f, radius * 0.84f),
                )

                // Dot marking the vertex, drawn after the arms so it sits on top of their shared
                // end.
                drawCircle(numberColor, 5.dp.toPx(), Offset(cx, cy))

                // Reading, above the vertex.
                drawContext.canvas.nativeCanvas.drawText(
                    "${fmt1(angle)}°",
                    cx - 58f,
                    cy - radius * 0.3f,
                    numberPaint,
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                "拖动时对齐到",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(2.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The chip index i is stored directly as snap, so the order of these labels must
                // match the when branches that choose snapDeg.
                listOf("0.1°", "1°", "5°").forEachIndexed { i, label ->
                    FilterChip(selected = snap == i, onClick = { snap = i }, label = { Text(label) })
                }
            }
        }

        FactCard(title = "读数", icon = Icons.Filled.Tune) {
            DenseFactRow("夹角", "${fmt1(angle)}°")
            // The arm directions are shown as stored, counterclockwise from the right. After a
            // drag they lie in [0, 360).
            DenseFactRow("臂 A 方位", "${fmt1(armADeg)}°")
            DenseFactRow("臂 B 方位", "${fmt1(armBDeg)}°")
            // The supplement is 180 minus the folded angle, so it never goes negative.
            DenseFactRow("补角", "${fmt1(180f - angle)}°")
            FactRow(
                "实际能信到多少",
                "约 ±1°。屏上显示到 0.1° 是为了拖动时有参考，不代表量到了 0.1°：触摸点本身的定位精度约 1~2 mm，臂长 100 px 时就是 0.5~1°。",
            )
            FactRow(
                "什么情况下会偏",
                "物体有厚度（屏是平面，贴不严 → 视差）、屏幕边缘有弧度或套着保护壳（压不到真边）、以及两条臂都太短（同样的角度误差摊在更短的臂上，换算出的角度更大）。把物体尽量放屏幕中间、臂尽量拖长最准。",
            )
            FactRow(
                "为什么不用相机量",
                "那要做透视校正，而手机镜头本身有畸变，不做标定的透视测量误差往往比贴屏量大得多，还多要一个 CAMERA 权限。",
            )
        }
    }
}

/**
 * Whether the touch is closer (by angle) to arm A than to arm B, measured from the vertex.
 * Used at drag start so a grab stays with the arm you grabbed.
 */
private fun nearerIsA(offset: Offset, w: Float, h: Float, armA: Float, armB: Float): Boolean {
    // The touch direction is left in the -180..180 range, because angleBetween's modulo handles
    // the wrap. For example, touch -10 against arm 350 gives 360 % 360, which is 0.
    val (cx, cy) = vertex(w, h)
    val touchDeg = Math.toDegrees(atan2((cy - offset.y).toDouble(), (offset.x - cx).toDouble())).toFloat()
    // On a tie the drag goes to arm A.
    return angleBetween(touchDeg, armA) <= angleBetween(touchDeg, armB)
}

/** The protractor's vertex, in canvas pixels: bottom-center, full 180° span above. */
private fun vertex(w: Float, h: Float) = Pair(w * 0.5f, h * 0.96f)

/**
 * Draws one arm from the vertex with a hollow ring at its tip, whose end point is computed the
 * same way as the tick ends.
 */
private fun DrawScope.drawArm(cx: Float, cy: Float, r: Float, deg: Float, color: Color) {
    val rad = Math.toRadians(deg.toDouble())
    val endX = cx + (r * cos(rad)).toFloat()
    val endY = cy - (r * sin(rad)).toFloat()
    drawLine(color, Offset(cx, cy), Offset(endX, endY), strokeWidth = 3.dp.toPx())
    drawCircle(color, radius = 9.dp.toPx(), center = Offset(endX, endY), style = Stroke(width = 2.dp.toPx()))
}

/**
 * Rounds to the nearest multiple of the step, then wraps into [0, 360). For example, 47.6 with
 * step 5 gives 9.52, which rounds to 10 and yields 50. Likewise, -12.4 with step 1 gives -12,
 * which becomes 348. With the 0.1 step the float product can carry tiny residue, which fmt1 hides.
 */
private fun snapTo(deg: Float, step: Float): Float = ((deg / step).roundToInt() * step).let { (it % 360f + 360f) % 360f }

/**
 * Folds any two directions into the smaller angle between them, from 0 to 180. For example, 350
 * and 10 give d 340, which is returned as 20.
 */
private fun angleBetween(a: Float, b: Float): Float {
    val d = abs(a - b) % 360f
    return if (d > 180f) 360f - d else d
}

private fun textPaint(color: Color, sizePx: Float) = Paint().apply {
    isAntiAlias = true
    // Compose channels are floats from 0 to 1, while android.graphics.Color.argb takes ints from 0
    // to 255, so each channel is scaled and rounded.
    this.color = android.graphics.Color.argb(
        (color.alpha * 255f).roundToInt(),
        (color.red * 255f).roundToInt(),
        (color.green * 255f).roundToInt(),
        (color.blue * 255f).roundToInt(),
    )
    textSize = sizePx
    typeface = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL) // digits line up column-wise
}

/**
 * Locale.US keeps a dot as the decimal separator whatever the device locale, so readings such as
 * 156.0 look the same everywhere.
 */
private fun fmt1(v: Float) = String.format(Locale.US, "%.1f", v)
