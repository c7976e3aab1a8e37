/*
 * Draws a bottom tab bar where pressing or dragging along the bar slides a thumb continuously
 * across the tabs, and releasing selects the nearest tab. A DampedDragAnimation holds the thumb
 * position as a fractional tab index. The pointer handler turns pointer x into that value, then
 * calls press, animateToValue or updateValue, and release in order, calling onSelect only when the
 * landing tab differs. The liquidGlass setting chooses how the base and thumb are drawn: Backdrop
 * effects (vibrancy, blur, lens) or the plain yichuanGlass/background modifiers. BottomBarItem
 * draws each tab's icon and label, scaled for selection and press.
 */
package io.github.quademex.yichuan.view.main.liquid

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.kyant.backdrop.Backdrop
import com.kyant.backdrop.drawBackdrop
import com.kyant.backdrop.effects.blur
import com.kyant.backdrop.effects.lens
import com.kyant.backdrop.effects.vibrancy
import com.kyant.backdrop.highlight.Highlight
import io.github.quademex.yichuan.data.YichuanSettings
import io.github.quademex.yichuan.ui.theme.YichuanGlass
import io.github.quademex.yichuan.view.main.YichuanTab
import kotlin.math.abs
import kotlin.math.roundToInt

/** 自定义底栏：按下 + 拖拽连续切换 + frosted glass（dock 与 thumb 共用 backdrop）。 */
@Composable
fun LiquidGlassBottomBar(
    tabs: List<YichuanTab>,
    selectedIndex: Int,
    onSelect: (Int) -> Unit,
    backdrop: Backdrop,
    modifier: Modifier = Modifier,
) {
    // Returning before anything is remembered keeps maxIndex at zero or above and keeps the later
    // trackWidthPx / tabs.size division from dividing by zero.
    if (tabs.isEmpty()) return
    val density = LocalDensity.current
    val maxIndex = (tabs.size - 1).toFloat()
    val scope = rememberCoroutineScope()
    // Keyed on tabs.size, so a new tab count rebuilds the animation with range 0..maxIndex (for
    // example 0f..3f for four tabs), starting at the current selectedIndex. Later selection
    // changes reach it only through the LaunchedEffect below.
    val animation = remember(tabs.size) {
        DampedDragAnimation(scope, selectedIndex.toFloat(), 0f..maxIndex)
    }
    // Stays 0 until the first layout, which keeps the thumb hidden because it needs a real item
    // width.
    var trackWidthPx by remember { mutableIntStateOf(0) }

    // 手势协程内读取最新的宽度 / 选中项 / 回调
    val trackWidthPxState = rememberUpdatedState(trackWidthPx)
    // The pointerInput block is keyed only on tabs.size and maxIndex, so its coroutine outlives
    // recompositions and would otherwise keep the first selectedIndex and onSelect it captured.
    val currentSelectedIndex = rememberUpdatedState(selectedIndex)
    val currentOnSelect = rememberUpdatedState(onSelect)
    // -1 means not pressed. Otherwise it holds the tab nearest the down point, and it is not
    // updated while dragging.
    var pressedIndex by remember { mutableIntStateOf(-1) }

    val barShape = RoundedCornerShape(YichuanGlass.CornerRadiusDp.dp)
    // Runs 0 to 1 while pressed. It scales the bar, opens the thumb lens and highlight, and
    // cross-fades the thumb colours.
    val pressProgress by animateFloatAsState(
        targetValue = if (pressedIndex >= 0) 1f else 0f,
        animationSpec = DampedDragAnimation.pressHighlightSpec,
        label = "bar-press",
    )

    // 按住期间逐帧平滑拖拽速度，供弹珠形变使用；松手后归零
    val smoothVelocity = remember { mutableFloatStateOf(0f) }
    // Restarts whenever pressedIndex changes. While a press lasts, each frame moves the smoothed
    // value 30% of the way toward the animation velocity: with a steady velocity of 10 it reads 3,
    // 5.1, 6.57, and so on. When the press ends it is reset to 0.
    LaunchedEffect(animation, pressedIndex) {
        if (pressedIndex < 0) {
            smoothVelocity.floatValue = 0f
            return@LaunchedEffect
        }
        while (pressedIndex >= 0) {
            withFrameNanos {
                smoothVelocity.floatValue += (animation.velocity - smoothVelocity.floatValue) * 0.3f
            }
        }
    }

    if (LiquidGlassCapability.supported) {
        LocalGlassBackdrop.current
    }
    // Chooses between the Backdrop drawing paths and the fallback glass or background modifiers,
    // for both the base and the thumb.
    val liquidGlass = YichuanSettings.Local.current.liquidGlass

    // 外部切换选中项时，若未在拖拽动画中则让弹珠跟随
    LaunchedEffect(selectedIndex) {
        // Skipped while an animation is running, so an external selection change cannot interrupt
        // a drag or release. The 0.01 tolerance avoids re-animating when the thumb already rests
        // on the new index, as it does after the release that caused the change.
        if (!animation.isRunning && abs(animation.value - selectedIndex) > 0.01f) {
            animation.animateToValue(selectedIndex.toFloat())
        }
    }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = YichuanGlass.BarMarginHorizontalDp.dp, vertical = YichuanGlass.BarMarginVerticalDp.dp),
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(YichuanGlass.BarHeightDp.dp)
                .onSizeChanged { trackWidthPx = it.width }
                .pointerInput(tabs.size, maxIndex) {
                    val itemCount = tabs.size
                    val slop = viewConfiguration.touchSlop
                    awaitEachGesture {
                        // Reads the width through the updated state, so a resize during a gesture
                        // uses the new width.
                        fun pointerXToIndex(x: Float): Float =
                            pointerXToItemValue(trackWidthPxState.value.toFloat(), itemCount, x)

                        // requireUnconsumed = false：按下已被消费时仍接手手势。
                        val down = awaitFirstDown(requireUnconsumed = false)
                        // On touch-down the thumb heads for the touched position at once, even
                        // before any drag. The item under the finger is marked pressed.
                        animation.press()
                        val initialIndex = pointerXToIndex(down.position.x)
                        pressedIndex = initialIndex.nearestIndex(itemCount)
                        animation.animateToValue(initialIndex)
                        var finalX = down.position.x
                        try {
                            // 拖拽判定：移动超过 touchSlop 才更新 thumb。
                            var dragged = false
                            while (true) {
                                val event = awaitPointerEvent()
                                // If the tracked pointer is missing from the event, the loop ends
                                // and the last recorded x decides the landing tab.
                                val change = event.changes.firstOrNull { it.id == down.id } ?: break
                                if (!change.pressed) {
                                    finalX = change.position.x
                                    change.consume()
                                    break
                                }
                                // Once movement exceeds touchSlop, dragged stays true for the rest
                                // of the gesture. Smaller moves leave the thumb where the down
                                // placed it.
                                if (!dragged && abs(change.position.x - down.position.x) > slop) dragged = true
                                // The event uptime is passed along with each value, which gives
                                // the animation a time base for its velocity.
                                if (dragged) animation.updateValue(pointerXToIndex(change.position.x), change.uptimeMillis)
                                finalX = change.position.x
                                change.consume()
                            }
                        } finally {
                            // Runs even if the gesture coroutine is cancelled. That ends the
                            // velocity loop and the press scaling. After a cancellation the
                            // selection steps below do not run.
                            pressedIndex = -1
                        }
                        val landing = pointerXToIndex(finalX).nearestIndex(itemCount)
                        // onSelect fires only for a real change. release always runs and snaps the
                        // thumb to the whole landing index.
                        if (landing != currentSelectedIndex.value) currentOnSelect.value(landing)
                        animation.release(landing.toFloat())
                    }
                },
        ) {
            // frosted glass 底座：vibrancy + blur(4dp) + lens(24dp)，按下时整体微放大
            val barSurface = MaterialTheme.colorScheme.surfaceContainer
            // A 40%-alpha tint drawn over the blurred backdrop surface.
            val barTintColor = barSurface.copy(alpha = 0.4f)
            if (!liquidGlass) {
                Box(modifier = Modifier.matchParentSize().yichuanGlass(shape = barShape))
            } else {
                Box(
                    modifier = Modifier.matchParentSize().drawBackdrop(
                        backdrop = backdrop,
                        shape = { barShape },
                        effects = {
                            vibrancy()
                            blur(YichuanGlass.Frost.BlurDp.dp.toPx())
                            lens(YichuanGlass.Refraction.HeightDp.dp.toPx(), YichuanGlass.Refraction.AmountDp.dp.toPx())
                        },
                        highlight = { Highlight.Default.copy(alpha = 0.75f) },
                        layerBlock = {
                            val scale = 7f.dp.toPx() / size.width * pressProgress + 1f
                            scaleX = scale
                            scaleY = scale
                        },
                        onDrawSurface = { drawRect(barTintColor) },
                    ),
                )
            }

            // The thumb is drawn only once the track has been measured.
            if (trackWidthPx > 0) {
                // 指示弹珠：各项等宽，按拖拽值平移
                val itemWidthPx = trackWidthPx.toFloat() / tabs.size
                val thumbShape = CircleShape
                // 静止色：暗色表面用白、浅色表面用黑（10%）；按压时叠加淡黑
                val isDarkBar = MaterialTheme.colorScheme.surface.luminance() < 0.5f
                val thumbColor = (if (isDarkBar) Color.White else Color.Black).copy(alpha = 0.1f)
                val pressedColor = Color.Black.copy(alpha = 0.03f)
                val btnSize = with(density) { itemWidthPx.toDp() }
                val thumbLayout = Modifier
                    .offset { IntOffset((animation.value * itemWidthPx).roundToInt(), 0) }
                    .width(btnSize)
                    .fillMaxHeight()
                    .padding(horizontal = 6.dp, vertical = 9.dp)
                val thumbSurface = if (!liquidGlass) {
                    Modifier.clip(thumbShape).background(thumbColor, thumbShape)
                } else {
                    Modifier.drawBackdrop(
                        backdrop = backdrop,
                        shape = { thumbShape },
                        effects = {
                            vibrancy()
                            blur(4f.dp.toPx())
                            lens(10f.dp.toPx() * pressProgress, 14f.dp.toPx() * pressProgress, true, true)
                        },
                        highlight = { Highlight.Default.copy(alpha = pressProgress) },
                        layerBlock = {
                            // 速度驱动的不对称形变，幅度限制在 ±0.2
                            val deform = smoothVelocity.floatValue * 0.05f * pressProgress
                            scaleX = 1f / (1f - (0.75f * deform).coerceIn(-0.2f, 0.2f))
                            scaleY = 1f - (deform * 0.25f).coerceIn(-0.2f, 0.2f)
                        },
                        onDrawSurface = {
                            drawRect(thumbColor, alpha = 1f - pressProgress)
                            drawRect(pressedColor, alpha = pressProgress)
                        },
                    )
                }
                Box(modifier = thumbLayout.then(thumbSurface))
            }

            // Composed after the thumb, so icons and labels draw above it.
            Row(
                modifier = Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // selected follows the external selectedIndex. pressed marks only the tab under
                // the initial touch.
                tabs.forEachIndexed { index, tab ->
                    BottomBarItem(
                        tab = tab,
                        selected = index == selectedIndex,
                        pressed = index == pressedIndex,
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxHeight(),
                    )
                }
            }
        }
    }
}

@Composable
private fun BottomBarItem(
    tab: YichuanTab,
    selected: Boolean,
    pressed: Boolean,
    modifier: Modifier = Modifier,
) {
    val colorScheme = MaterialTheme.colorScheme
    val itemColor = if (selected) colorScheme.primary else colorScheme.onSurfaceVariant  // selected: primary / unselected: onSurfaceVariant
    // Both scales animate separately and are multiplied in the graphics layer, so press and
    // selection combine without re-layout.
    val selectionScale by animateFloatAsState(
        targetValue = if (selected) DampedDragAnimation.SelectedScale else 1f,
        animationSpec = DampedDragAnimation.selectionSpec,
        label = "tab-selection-scale",
    )
    val pressScale by animateFloatAsState(
        targetValue = if (pressed) DampedDragAnimation.PressScale else 1f,  // 按压缩放
        animationSpec = DampedDragAnimation.pressHighlightSpec,
        label = "tab-press-scale",
    )
    Column(
        modifier = modifier.graphicsLayer {
            val s = selectionScale * pressScale
            scaleX = s
            scaleY = s
        },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Icon(
            tab.icon,
            tab.label,
            tint = itemColor,
        )
        Text(
            text = tab.label,
            color = itemColor,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}
