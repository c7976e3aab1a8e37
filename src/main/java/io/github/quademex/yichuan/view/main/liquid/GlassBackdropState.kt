/*
 * Pairs a GraphicsLayer with its origin in window coordinates; the layer is fixed at construction,
 * while the origin can be reassigned later.
 */
package io.github.quademex.yichuan.view.main.liquid

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.layer.GraphicsLayer

/**
 * 玻璃背板状态：持有一张 GraphicsLayer 快照和它在窗口中的原点。
 */
class GlassBackdropState(internal val layer: GraphicsLayer) {
    // 原点保存在快照状态中，变化时读取方会重组。
    private var originInWindowState by mutableStateOf(Offset.Zero)
    /**
     * Reads and writes pass straight through to the observable backing field.
     */
    internal var originInWindow: Offset
        get() = originInWindowState
        set(value) { originInWindowState = value }
}
