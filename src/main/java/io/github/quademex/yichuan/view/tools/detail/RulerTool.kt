/*
 * Turns screen pixels into real millimetres. It reads the display metrics and derives a
 * pixels-per-millimetre figure from xdpi, and from ydpi for the vertical ruler. When a calibrated
 * value is stored in settings.rulerPxPerMm, that value replaces both figures. RulerCanvas draws
 * two rulers with the result. CardFrame shows a frame sized from a draft value held in Compose
 * state, which the slider and the ±1% buttons change live. Only the save button writes the draft
 * to settings, and the stored value then feeds back in as the new calibrated value.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.graphics.Paint
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SquareFoot
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.data.YichuanSettings
import io.github.quademex.yichuan.view.tools.DenseFactRow
import io.github.quademex.yichuan.view.tools.FactCard
import io.github.quademex.yichuan.view.tools.FactRow
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * [工具：物理标尺] 用屏幕像素换算真实毫米。
 *
 * Android 只给厂商上报的 dpi，没有实测的「每毫米几个像素」。dpi 是每**英寸**
 * 的点数，换成毫米要除以 25.4（1 英寸 = 25.4 毫米）。
 *
 * 这个工具：
 * 1. 按 xdpi / ydpi 各画一把尺子，并换算出整屏的毫米尺寸。
 * 2. 把厂商标称 dpi 推出的数和标定值并排列出，显示偏差。
 * 3. 拿一张已知尺寸的卡片（ISO/IEC 7810 ID-1，短边 53.98 mm）自己标定一次。
 *
 * 标定值存 [YichuanSettings.rulerPxPerMm]。
 */
@Composable
fun RulerTool() {
    val context = LocalContext.current
    val density = LocalDensity.current
    val settings = YichuanSettings.Local.current
    val dm = context.resources.displayMetrics

    val xdpi = dm.xdpi
    // xdpi 是每英寸像素数，除以 25.4 得每毫米像素数。
    val estimatedPxPerMm = remember(xdpi) { dm.xdpi / 25.4f }

    // 标定值：用户量过就用量过的那个；没量过退回 xdpi 估算。
    val calibrated = settings.rulerPxPerMm
    // A stored calibration always wins. Clearing it to null falls back to the xdpi estimate.
    val activePxPerMm = calibrated ?: estimatedPxPerMm

    // 标定控件里实时拖的临时值——没存之前不污染 settings。
    var draft by remember(calibrated, estimatedPxPerMm) {
        // Because calibrated and the estimate are remember keys, the draft is rebuilt whenever
        // either one changes. After saving, the draft restarts at the saved value. After clearing,
        // it snaps back to the estimate.
        mutableFloatStateOf(calibrated ?: estimatedPxPerMm)
    }
    // 纵向用 ydpi 推算的系数；标定过就统一用标定值。
    val activePxPerYdpiMm = calibrated ?: (dm.ydpi / 25.4f)
    // The width uses the horizontal factor and the height uses the vertical factor. For example,
    // 1080 px / 15.748 ≈ 68.6 mm.
    val hostW = dm.widthPixels / activePxPerMm
    val hostH = dm.heightPixels / activePxPerYdpiMm
    // Without calibration the active value equals the estimate, so this stays 0. With a
    // calibration of 16.0 against 15.748, it gives (0.252 / 15.748) × 100 ≈ +1.6%. The guard keeps
    // a zero xdpi from dividing by zero.
    val devPct = if (estimatedPxPerMm > 0f) {
        (activePxPerMm - estimatedPxPerMm) / estimatedPxPerMm * 100f
    } else 0f

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // —— 两把尺：xdpi/ydpi 各画一把。拿尺子量一下哪把像，就知道哪个轴的 dpi 报得准——
        // 报数不是实测，这里不下「它就是不准」的定论，只做并排对比。
        FactCard(title = "横尺", icon = Icons.Filled.Straighten) {
            RulerCanvas(
                pxPerMm = activePxPerMm,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(78.dp)
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "这一屏横向约 ${hostW.fmt1()} mm · 纵向约 ${hostH.fmt1()} mm",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(10.dp))
            // 第二把尺：按 ydpi 推出的系数沿纵向画。它和上面那把的比例一旦不一样，
            // 就说明 xdpi ≠ ydpi。
            RulerCanvas(
                pxPerMm = calibrated ?: (dm.ydpi / 25.4f),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(78.dp),
                vertical = true
            )
            Spacer(Modifier.height(6.dp))
            Text(
                text = "上面这条按 ydpi 画。xdpi 与 ydpi 不等时，两条尺子的比例会不一样 ——这不是 bug，是面板上报的两个数本来就不一致。",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // —— 标定：拿张已知真实尺寸的卡片对照，拖滑块去对齐 ——————————
        // ISO/IEC 7810 ID-1 卡片 85.60 × 53.98 mm，这里用短边 53.98 mm。
        FactCard(title = "标定（建议做一次）", icon = Icons.Filled.SquareFoot) {
            // 没标定时说明怎么标；标定过就报出标定值和 xdpi 估算的偏差。
            val calibrationHint = if (calibrated == null) {
                "现在用的是 xdpi 估算值。它准不准要看下面「这台设备报的数」那一栏 —— " +
                    "dpi 与屏幕像素能反算出合理的尺寸就可信，反之建议标定。拿一张银行卡 / 身份证" +
                    "（ISO/IEC 7810 ID-1，85.60 × 53.98 mm），用它的短边 53.98 mm 做参照" +
                    "（把卡竖过来贴屏幕），拖动滑块，让屏幕上这个框正好卡住卡的两条短边。"
            } else {
                "已标定：每毫米 ${activePxPerMm.fmt3()} px（比 xdpi 估算${
                    if (devPct >= 0f) "大" else "小"
                } ${abs(devPct).fmt1()}%）。换卡、换机之后要重新标一次。"
            }
            // The size word is chosen by devPct >= 0. An exact match therefore reads "larger by
            // 0.0%".
            Text(
                text = calibrationHint,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.height(10.dp))

            val cardMm = 53.98f
            // The frame is sized from the unsaved draft, not the active value, so it grows and
            // shrinks as the slider moves.
            CardFrame(
                lengthMm = cardMm,
                pxPerMm = draft,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
            )
            Spacer(Modifier.height(6.dp))
            // For example, a draft of 15.748 gives 53.98 × 15.748 ≈ 850.08, which is shown as 850
            // px.
            Text(
                text = "卡框长度 = 53.98 mm × ${draft.fmt3()} px/mm = ${(cardMm * draft).roundToInt()} px",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(Modifier.height(6.dp))
            // 滑块范围：估算值的 0.6~1.6 倍，下限至少 1、上限至少 2。
            val range = 0.6f * estimatedPxPerMm .. 1.6f * estimatedPxPerMm
            // With an estimate of 15.748 the range is about 9.45 to 25.20. The floors of 1 and 2
            // only take effect when the estimate falls below roughly 1.67 and 1.25 px/mm. The ±1%
            // buttons below can still push the draft outside this range.
            Slider(
                value = draft,
                onValueChange = { draft = it },
                valueRange = range.start.coerceAtLeast(1f) .. range.endInclusive.coerceAtLeast(2f)
            )
            // 微调：±1% 一档；保存后写入 settings，标定过才显示清除。
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each step multiplies the current draft, so the two steps do not cancel. For
                // example, +1% then −1% leaves 1.01 × 0.99 = 0.9999 of the start value.
                OutlinedButton(onClick = { draft = draft * 1.01f }) { Text("+1%") }
                OutlinedButton(onClick = { draft = draft * 0.99f }) { Text("−1%") }
                // Once calibrated, saving is allowed only if the draft differs by more than 0.05%.
                // Against 16.0, a draft of 16.005 (0.03%) keeps the button disabled, while 16.01
                // (0.0625%) enables it.
                Button(
                    onClick = { settings.rulerPxPerMm = draft },
                    enabled = calibrated == null ||
                        abs(calibrated - draft) / calibrated > 0.0005f
                ) { Text("保存标定") }
                if (calibrated != null) {
                    // Setting null brings back the xdpi estimate everywhere and, through the
                    // remember keys, resets the draft.
                    OutlinedButton(onClick = { settings.rulerPxPerMm = null }) { Text("清除标定") }
                }
            }
            Spacer(Modifier.height(4.dp))
            // For example, 25 × 15.748 ≈ 393.7, which rounds to 394 px.
            Text(
                text = "1 mm = ${draft.fmt3()} px 时，一根 25 mm 的 1 元硬币直径应该正好是 " +
                    "${(25f * draft).roundToInt()} px。标完之后可以拿个硬币验一下。",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }

        // —— 这台设备报的数，以及按 xdpi 推算的尺寸 ——————————————
        FactCard(title = "这台设备报的数", icon = Icons.Filled.Straighten) {
            DenseFactRow("xdpi / ydpi", "${dm.xdpi.fmt1()} / ${dm.ydpi.fmt1()}")
            DenseFactRow("densityDpi", dm.densityDpi.toString())
            DenseFactRow("屏幕像素", "${dm.widthPixels} × ${dm.heightPixels}")
            DenseFactRow("估算 px/mm", estimatedPxPerMm.fmt3())
            DenseFactRow("实际 px/mm", activePxPerMm.fmt3())
            // Only non-negative values get an explicit "+". A negative value already carries its
            // minus sign from the formatting.
            val devHint = if (calibrated != null) {
                "${if (devPct >= 0) "+" else ""}${devPct.fmt1()}%"
            } else ""
            if (calibrated != null) {
                DenseFactRow("标定偏差", devHint)
            }
            // The first figure always uses the uncalibrated estimate. The calibrated width is
            // appended only when a calibration exists.
            DenseFactRow(
                "按 xdpi 推算的屏宽",
                "${(dm.widthPixels / estimatedPxPerMm).fmt1()} mm" +
                    if (calibrated != null) "（真值 ${hostW.fmt1()} mm）" else ""
            )
            FactRow(
                label = "为什么估算不可靠",
                value = "xdpi 是面板上报的标称值，不是实测。厂商可以不填（那就退成 160）、也可以填一个整数凑个好看。" +
                    "所以这里给的是「看着像」而不是「量得准」，真正的准头来自你拿卡对的那一次。"
            )
        }

    }
}

// ─── 绘图 ────────────────────────────────────────────────────────

/**
 * 画一条物理等比的尺子：沿整条画布按 [pxPerMm] 排刻度，1mm/5mm/10mm 三级长度，
 * 整厘米处标数字。[vertical] 为 true 时沿纵向画。
 */
@Composable
private fun RulerCanvas(pxPerMm: Float, modifier: Modifier = Modifier, vertical: Boolean = false) {
    val fg = MaterialTheme.colorScheme.onSurface
    val accent = MaterialTheme.colorScheme.primary
    // 刻度数字用 nativeCanvas 直接画，不依赖 Compose Text layout。
    val labelPaint = remember(fg) {
        // The Compose colour is turned into a platform ARGB int for the native Paint. It is keyed
        // on fg, so a theme change rebuilds the Paint. The text size of 26 is in raw pixels and
        // does not scale with density.
        Paint().apply {
            isAntiAlias = true
            color = android.graphics.Color.argb(
                (fg.alpha * 255f).roundToInt(),
                (fg.red * 255f).roundToInt(),
                (fg.green * 255f).roundToInt(),
                (fg.blue * 255f).roundToInt(),
            )
            textSize = 26f
            typeface = Typeface.create(
                Typeface.MONOSPACE, Typeface.NORMAL
            )
        }
    }
    Canvas(modifier) {
        // 沿尺子方向的长度与横向的厚度。
        val totalPx = if (vertical) size.height else size.width
        val otherPx = if (vertical) size.width else size.height
        // 刻度步长（mm）：每 mm 不足 3 px 时改为 5 mm 或 10 mm 一刻，免得挤成一片。
        val mm = (when {
            pxPerMm >= 3f -> pxPerMm
            pxPerMm * 5f >= 3f -> pxPerMm * 5f
            else -> pxPerMm * 10f
        } / pxPerMm).roundToInt().coerceAtLeast(1)
        val tickHair = 1.dp.toPx()
        // Vertical ticks use fixed dp lengths. Horizontal ticks are fractions of the canvas
        // height, so they scale with the 78 dp strip.
        val tickLong = if (vertical) 30.dp.toPx() else 0.55f * otherPx
        val tickMid  = if (vertical) 20.dp.toPx() else 0.34f * otherPx
        val tickShort = if (vertical) 11.dp.toPx() else 0.18f * otherPx
        var i = 0
        // The <= lets the ruler include a tick sitting exactly on the far edge. Positions are i
        // millimetres times px/mm from the start edge.
        while (i * pxPerMm <= totalPx) {
            val pos = i * pxPerMm
            // Multiples of 10 mm get the longest, accent-coloured tick and a label. Multiples of 5
            // mm get the middle length.
            val isMajor = i % 10 == 0
            val isMid = i % 5 == 0
            val len = when {
                isMajor -> tickLong
                isMid -> tickMid
                else -> tickShort
            }
            val col = when {
                isMajor -> accent
                else -> fg.copy(alpha = 0.55f)
            }
            if (vertical) {
                drawLine(col, Offset(0f, pos), Offset(len, pos), strokeWidth = tickHair)
            } else {
                drawLine(col, Offset(pos, 0f), Offset(pos, len), strokeWidth = tickHair)
            }
            if (isMajor) {
                // Integer division gives labels such as 0 cm at i = 0 and 1 cm at i = 10.
                val tv = "${i / 10} cm"
                if (vertical) {
                    // The label starts 8 px past the tick end, with its baseline 9 px below the
                    // tick. Both offsets are in raw pixels.
                    drawContext.canvas.nativeCanvas.drawText(
                        tv, len + 8f, pos + 9f, labelPaint
                    )
                } else {
                    // The label sits 4 px right of the tick, with its baseline at 92% of the strip
                    // height, below the tallest tick, which reaches 55%.
                    drawContext.canvas.nativeCanvas.drawText(
                        tv, pos + 4f, otherPx * 0.92f, labelPaint
                    )
                }
            }
            i += mm
        }
    }
}

/**
 * 卡框：宽度 = [lengthMm] × [pxPerMm]（不超过画布宽）的矩形，两端带角标线。
 *
 * 滑块调这个框去卡住卡——在 draft 改动下 [pxPerMm] 也跟着变，框自己伸缩，直到
 * 跟实物重合。重合 = 标定对齐。
 */
@Composable
private fun CardFrame(lengthMm: Float, pxPerMm: Float, modifier: Modifier = Modifier) {
    val accent = MaterialTheme.colorScheme.primary
    val faint = accent.copy(alpha = 0.12f)
    Canvas(modifier) {
        // The frame is clamped to the canvas width. If the card length in pixels, for example 850
        // px, is wider than the canvas, the right edge and its marks stop at the canvas edge.
        val boxW = (lengthMm * pxPerMm).coerceAtMost(size.width)
        val boxH = size.height * 0.72f
        // The box takes 72% of the height and is centred vertically by splitting the remaining 28%
        // evenly above and below.
        val top = (size.height - boxH) / 2f

        // The faint fill is drawn first so that the outline drawn after it stays on top.
        drawRect(color = faint, topLeft = Offset(0f, top), size = Size(boxW, boxH))
        val strokePx = 2.dp.toPx()
        drawRect(
            color = accent,
            topLeft = Offset(0f, top),
            size = Size(boxW, boxH),
            style = Stroke(width = strokePx)
        )
        // 左右两端的角标，示意「卡在这两线」。
        val arm = boxH * 0.28f
        val armStroke = strokePx * 1.5f
        drawLine(accent, Offset(0f, top), Offset(0f, top + arm), strokeWidth = armStroke)
        drawLine(accent, Offset(0f, top + boxH), Offset(0f, top + boxH - arm), strokeWidth = armStroke)
        drawLine(accent, Offset(boxW, top), Offset(boxW, top + arm), strokeWidth = armStroke)
        drawLine(accent, Offset(boxW, top + boxH), Offset(boxW, top + boxH - arm), strokeWidth = armStroke)
    }
}

/**
 * Locale.US keeps the decimal point as "." whatever the device language, which keeps the figures
 * consistent with the formulas shown on screen.
 */
private fun Float.fmt1(): String = "%.1f".format(Locale.US, this)
private fun Float.fmt3(): String = "%.3f".format(Locale.US, this)
