@file:JvmName("DampedDragAnimationKt")

package io.github.quademex.yichuan.view.main.liquid

import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

fun pointerXToItemValue(barWidthPx: Float, itemCount: Int, xPx: Float): Float {
    if (itemCount <= 1 || barWidthPx <= 0f) return 0f
    val segmentWidth = barWidthPx / itemCount
    // Item centres map to whole indices. With width 300 and 3 items, each segment is 100, so x 150
    // gives 1.0 and x 0 gives -0.5, clamped to 0.
    val raw = (xPx - segmentWidth / 2f) / segmentWidth
    return raw.coerceIn(0f, (itemCount - 1).toFloat())
}

fun Float.nearestIndex(itemCount: Int): Int =
    roundToInt().coerceIn(0, (itemCount - 1).coerceAtLeast(0))
