package io.github.quademex.yichuan.view.common

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.spring
import androidx.compose.ui.unit.IntOffset

private const val EnterShiftDivisor = 5
private const val ExitShiftDivisor = 8
private const val TabShiftDivisor = 10

fun tabTransform(forward: Boolean): ContentTransform {
    val offsetSpring = spring<IntOffset>(stiffness = 400f)
    val alphaSpring = spring<Float>(stiffness = 400f)
    // Forward moves both pages leftward by a tenth of the width, backward rightward, e.g. 108px on
    // a 1080px container. Integer division truncates.
    val enter = slideInHorizontally(offsetSpring) { full ->
        if (forward) full / TabShiftDivisor else -full / TabShiftDivisor
    } + fadeIn(alphaSpring)
    val exit = slideOutHorizontally(offsetSpring) { full ->
        if (forward) -full / TabShiftDivisor else full / TabShiftDivisor
    } + fadeOut(alphaSpring)
    // togetherWith runs enter and exit at the same time, so both springs overlap.
    return enter togetherWith exit
}

/**
 * Slides + fades sub-page transitions:
 *
 * - Forward: the new page slides in from 1/5 of the width while fading in.
 * - Backward: the new page only fades in.
 * - The old page slides out by 1/8 of the width, against the direction of travel, while fading out.
 */
fun subPageTransform(forward: Boolean): ContentTransform {
    val offsetSpring = spring<IntOffset>(stiffness = 400f)
    val alphaSpring = spring<Float>(stiffness = 400f)
    val enter = if (forward) {
        // 前进入场：自右侧 1/5 宽度滑入并淡入
        slideInHorizontally(offsetSpring) { it / EnterShiftDivisor } + fadeIn(alphaSpring)
    } else {
        // 回退入场：仅淡入，无位移
        fadeIn(alphaSpring)
    }
    // Forward sends the old page left and backward sends it right, e.g. 135px for 1080px.
    val exit = slideOutHorizontally(offsetSpring) { full ->
        if (forward) -full / ExitShiftDivisor else full / ExitShiftDivisor
    } + fadeOut(alphaSpring)
    return enter togetherWith exit
}
