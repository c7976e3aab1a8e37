/*
 * Lets the system predictive-back gesture drive one Animatable progress value from 0 to 1. The
 * back handler snaps that value to each gesture event and calls onBack once the event flow
 * completes; on cancellation it springs back to 0. The content layer and the overlay read the same
 * value inside their layer and draw blocks.
 */
package io.github.quademex.yichuan.view.common

import androidx.activity.compose.PredictiveBackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.spring
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * 预测性返回页面：进度跟随系统返回手势，内容随之缩小（最多 6%）、向右平移并加圆角，上层遮罩逐渐加深；
 * 手势提交时调用 [onBack]，手势取消时进度以弹簧动画回到 0。[enabled] 为 false 时不拦截返回，进度归零。
 */
@Composable
fun PredictiveBackPage(
    enabled: Boolean,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    // Remembered so progress survives recomposition; 0 means no gesture is in progress.
    val progress = remember { Animatable(0f) }
    val scope = rememberCoroutineScope()
    val edgePx = with(LocalDensity.current) { 28.dp.toPx() }
    // 禁用时进度归零。
    LaunchedEffect(enabled) { if (!enabled) progress.snapTo(0f) }
    // 进度跟随系统返回手势。
    PredictiveBackHandler(enabled = enabled) { events ->
        try {
            // collect returns normally only when the flow completes, which is the committed case,
            // so onBack is reached only after the last progress event.
            events.collect { e -> progress.snapTo(e.progress) }
            onBack() // 手势提交
        } catch (ce: CancellationException) {
            // 手势取消：进度以弹簧动画回到 0，须在 scope 中启动。
            scope.launch {
                progress.animateTo(0f, spring(stiffness = 400f))
            }
            // Rethrowing lets the handler's coroutine still end as cancelled rather than as
            // completed.
            throw ce
        }
    }
    Box(modifier.fillMaxSize()) {
        // 页面背景。
        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background))
        // 内容：随进度缩小、右移并加圆角。
        Box(
            Modifier.fillMaxSize().graphicsLayer {
                val t = progress.value
                // Worked example: at t = 1 the scale is 0.94, the content shifts 28 dp right and
                // the corners reach 22 dp; at t = 0.5 the scale is 0.97.
                val s = 1f - 0.06f * t
                scaleX = s
                scaleY = s
                translationX = edgePx * t
                // Clipping applies only while progress is above 0, so content at rest is drawn
                // unclipped.
                clip = t > 0f
                shape = RoundedCornerShape(22.dp.toPx() * t)
            },
        ) { content() }
        // 遮罩随进度加深。
        Box(
            Modifier.fillMaxSize().drawBehind {
                // Alpha peaks at 0.12 when progress is 1; at 0 nothing is drawn.
                if (progress.value > 0f) drawRect(Color.Black.copy(alpha = 0.12f * progress.value))
            },
        )
    }
}
