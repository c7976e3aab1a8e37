/*
 * Shows an explainer screen whose button opens a full-screen dialog where every touch pointer is
 * drawn as a colored trail with live statistics. Raw MotionEvents go through handle, which records
 * samples into a remembered TouchBoardState. The Canvas and BoardOverlay both read that state. A
 * frame-ticking effect bumps a counter so that both redraw while touches last, because writes to
 * the state's collections from handle are not what triggers recomposition here. Closing the dialog
 * drops the remembered state, so all trails are lost on exit.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.view.MotionEvent
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInteropFilter
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import io.github.quademex.yichuan.view.tools.FactCard

val TrailPalette = listOf(
    Color(0xFF4FC3F7),
    Color(0xFFFF8A65),
    Color(0xFF81C784),
    Color(0xFFBA68C8),
    Color(0xFFFFD54F),
    Color(0xFF4DD0E1),
    Color(0xFFF06292),
    Color(0xFFAED581),
    Color(0xFF9575CD),
    Color(0xFF4DB6AC),
    Color(0xFFFFB74D),
    Color(0xFF90A4AE),
)

private val BoardBackground = Color(0xFF0E1116)

/**
 * White at alpha 0x1F, about 12% opacity, so the grid stays faint on the dark board.
 */
private val GridColor = Color(0x1FFFFFFF)

@Composable
fun TouchTraceTool() {
    // While true, the dialog is composed; dismissing sets it false, which disposes the dialog and
    // everything remembered inside it.
    var open by remember { mutableStateOf(false) }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        FactCard(title = "这块测什么") {
            Text("多点触摸轨迹：看每根手指画的是不是对的线，有没有折线（抖点 / 乱跳点）、断点、丢点。触摸用例里\"手指的轨迹和坐标必须是一一对应的\"，这里就是专门把它铺开给你看的。顺带验证拿到的笔尖大小、压力、面积这些数据本身像不像样。")
        }
        FactCard(title = "怎么用") {
            Text("点\"看轨迹\"，拿一根或多根手指在板上画。每根手指自动一种颜色，手指头旁跟着 #n 标签。顶部实时显示当前 / 最大同时触点数、触摸速率、事件数、采样点数和轨迹条数，下面逐根手指列出坐标、压力、面积和长轴。松手后的轨迹变暗保留，点\"清空\"重来，点\"返回\"退出。")
        }
    
        Button(
            { open = true },
            Modifier.fillMaxWidth(),
        ) { Text("看轨迹"); }
    
        Text(
            text = "零权限。轨迹只留在内存里，退出即丢，不写任何文件。",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall,
        )
    }

    if (open) {
        TouchBoardDialog(onDismiss = { open = false })
    }
}

@Composable
private fun TouchBoardDialog(onDismiss: () -> Unit) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        // Remembered inside the dialog content, so each opening starts with an empty board.
        val state = remember { TouchBoardState() }
        HideSystemBarsForMeasurement()
        var frame by remember { mutableIntStateOf(0) }
        val measurer = rememberTextMeasurer()

        // Bump the frame counter while touches are active, plus one extra tick after they end.
        LaunchedEffect(Unit) {
            withFrameNanos { }
            var dirty = false
            while (true) {
                val activity = state.active.isNotEmpty()
                if (activity || dirty) {
                    frame++
                }
                dirty = activity
                withFrameNanos { }
            }
        }

        Box(Modifier.fillMaxSize()) {
            Canvas(
                Modifier.fillMaxSize().pointerInteropFilter { me ->
                    handle(state, me)
                    true
                },
            ) {
                // Reading frame makes the canvas redraw on every tick.
                @Suppress("UNUSED_EXPRESSION")
                frame
                drawRect(BoardBackground)
                // Splits the board into 6 columns and 12 rows. For example, a width of 1080 gives
                // vertical lines at 180, 360, 540, 720 and 900.
                for (i in 1 until 6) {
                    val x = size.width * i / 6f
                    drawLine(GridColor, Offset(x, 0f), Offset(x, size.height), strokeWidth = 1f)
                }
                for (i in 1 until 12) {
                    val y = size.height * i / 12f
                    drawLine(GridColor, Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
                }
                // Finished trails are drawn first at 40% alpha, so live trails paint over them at
                // full strength.
                for (t in state.done) drawTrail(t, 0.4f)
                for (t in state.active.values) drawTrail(t, 1f)
                for (t in state.active.values) {
                    val label = measurer.measure(
                        "#${t.id}",
                        TextStyle(
                            Color.White,
                            15.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace,
                        ),
                    )
                    drawText(
                        label,
                        topLeft = t.last + Offset(26f, -46f),
                    )
                }
            }
            BoardOverlay(
                state,
                frame = frame,
                onClear = { state.clear(); frame++ },
                onClose = onDismiss,
                modifier =
                    Modifier
                        .align(Alignment.TopStart)
                        .windowInsetsPadding(WindowInsets.safeDrawing)
                        .padding(16.dp),
            )
        }
    }
}

/**
 * Every event, including moves and cancels, is counted through noteEvent before any branching.
 */
private fun handle(state: TouchBoardState, me: MotionEvent) {
    val now = System.nanoTime()
    state.noteEvent(now)
    when (me.actionMasked) {
        // The trail is opened before sampling, so the touch-down position becomes the trail's
        // first point within this same event.
        MotionEvent.ACTION_DOWN, MotionEvent.ACTION_POINTER_DOWN -> {
            val pointerId = me.getPointerId(me.actionIndex)
            state.open(pointerId.toLong())
        }
    }
    for (i in 0 until me.pointerCount) {
        // Pointers without an open trail are skipped; active is keyed by the pointer id widened to
        // Long.
        val t = state.active.get(me.getPointerId(i).toLong())
        if (t != null) {
            // Batched historical samples are appended before the current position, so points stay
            // in time order and fast strokes keep their intermediate samples instead of showing
            // jumps.
            for (h in 0 until me.historySize) {
                t.points.add(Offset(me.getHistoricalX(i, h), me.getHistoricalY(i, h)))
                state.sampleCount++
            }
            // last holds only the current position, so overlay coordinates and the label follow
            // the newest sample, not the batched history.
            t.last = Offset(me.getX(i), me.getY(i))
            t.points.add(t.last)
            state.sampleCount++
            t.sampleCount++
            t.pressure = me.getPressure(i)
            if (t.pressure > t.peakPressure) t.peakPressure = t.pressure
            t.size = me.getSize(i)
            t.touchMajor = me.getTouchMajor(i)
            t.toolType = me.getToolType(i)
        }
    }
    when (me.actionMasked) {
        // Closing happens after sampling, so the lift-off position is still added to the trail.
        MotionEvent.ACTION_UP, MotionEvent.ACTION_POINTER_UP ->
            state.close(me.getPointerId(me.actionIndex).toLong())
        MotionEvent.ACTION_CANCEL -> {
            // A cancel ends every active trail; the keys are copied first so the loop does not
            // iterate over the map that close works on.
            state.active.keys.toList().forEach { state.close(it) }
        }
    }
}

private fun DrawScope.drawTrail(t: Trail, alpha: Float) {
    // A trail with no points draws nothing.
    if (t.points.isEmpty()) return
    val color = t.color.copy(alpha = alpha)

    // A single sample cannot form a line, so it is shown as a dot of radius 9.
    if (t.points.size == 1) {
        drawCircle(color, 9f, t.points[0])
        return
    }
    // Consecutive samples are joined by straight segments with no smoothing, so jitter or jumps in
    // the input show up as visible kinks.
    val path = Path().apply {
        moveTo(t.points[0].x, t.points[0].y)
        for (i in 1 until t.points.size) lineTo(t.points[i].x, t.points[i].y)
    }
    drawPath(path, color, style = Stroke(width = 5f))
    // A filled dot marks the end of the trail and a hollow ring marks its start, so stroke
    // direction can be read from a still image.
    drawCircle(color, 11f, t.points.last())
    drawCircle(color, 13f, t.points[0], style = Stroke(width = 3f))
}

@Composable
private fun BoardOverlay(
    state: TouchBoardState,
    frame: Int,
    onClear: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Recomputed against the current time on each recomposition, which the frame ticks drive while
    // touches last.
    val rate = state.ratePerSecond(System.nanoTime())
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(14.dp),
        color = Color(0xE6141A22),
    ) {
        Column(
            Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                fmt("当前 %d 点    最大同时 %d 点", state.active.size, state.maxConcurrent),
                color = Color.White,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.titleSmall,
            )
            Text(
                fmt(
                    "触摸速率 %.1f Hz   事件 %,d   采样点 %,d   轨迹 %d 条",
                    rate, state.eventCount, state.sampleCount, state.done.size + state.active.size,
                ),
                color = Color(0xFF9AA7B4),
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.labelSmall,
            )
            if (state.active.isNotEmpty()) Spacer(Modifier.width(4.dp))
            for (t in state.active.values) {
                Text(
                    fmt(
                        "#%d %s  (%4d,%4d)  压力 %.2f/峰值 %.2f  面积 %.3f 长轴 %.0fpx",
                        t.id, toolName(t.toolType), t.last.x.toInt(), t.last.y.toInt(),
                        t.pressure, t.peakPressure, t.size, t.touchMajor,
                    ),
                    color = t.color,
                    fontFamily = FontFamily.Monospace,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            Row(verticalAlignment = Alignment.Top) {
                TextButton(
                    onClick = onClear,
                ) { Text("清空") }
                TextButton(onClick = onClose) { Text("返回") }
            }
        }
    }
}

/**
 * Any tool type not listed here, such as TOOL_TYPE_UNKNOWN, falls through to the unknown label.
 */
private fun toolName(toolType: Int): String = when (toolType) {
    MotionEvent.TOOL_TYPE_FINGER -> "手指"
    MotionEvent.TOOL_TYPE_STYLUS -> "触控笔"
    MotionEvent.TOOL_TYPE_MOUSE -> "鼠标"
    MotionEvent.TOOL_TYPE_ERASER -> "橡皮端"
    else -> "未知"
}
