package io.github.quademex.yichuan.ui.loading

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue

/** Eases a progress value toward [target], so bars glide instead of jumping between readings. */
@Composable
fun smoothProgress(target: Float): Float {
    val value by animateFloatAsState(target.coerceIn(0f, 1f), tween(durationMillis = 300), label = "smooth-progress")
    return value
}
