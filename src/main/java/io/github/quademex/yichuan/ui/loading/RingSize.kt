/*
 * Gives each ring size a fixed diameter and stroke width, both growing from the smallest ring to
 * the largest.
 */
package io.github.quademex.yichuan.ui.loading

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Diameter and stroke per ring size
 * (14/1.8 · 18/2.0 · 24/2.5 · 32/3.0 · 44/3.5).
 */
@Suppress("MagicNumber")
enum class RingSize(val diameter: Dp, val stroke: Dp) {
    Tiny(14.dp, 1.8.dp),
    Inline(18.dp, 2.0.dp),
    Regular(24.dp, 2.5.dp),
    Prominent(32.dp, 3.0.dp),
    Page(44.dp, 3.5.dp),
}
