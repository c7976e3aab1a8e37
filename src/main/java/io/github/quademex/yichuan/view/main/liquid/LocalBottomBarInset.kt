package io.github.quademex.yichuan.view.main.liquid

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.dp

/** Height the bottom bar covers at the screen bottom; pages pad their ends by it. */
val LocalBottomBarInset = compositionLocalOf { 0.dp }

/** The glass backdrop snapshot, where one is provided. */
val LocalGlassBackdrop = staticCompositionLocalOf<GlassBackdropState?> { null }
