/*
 * Turns a tap on the displayed image into a bitmap pixel and writes that pixel's position and ARGB
 * colour into shared MutableStates. PickerTapHandler serves as the pointerInput handler; every tap
 * goes to handleTap, which asks mapTapToPixel to convert layout coordinates using the input area's
 * size and the bitmap's size.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.IntOffset

/**
 * 图片上的一次点按 → 取像素点 + 写 ARGB，并清掉旧复制态。[invoke] 在
 * [detectTapGestures] 的 `onTap` 里处理点按。
 */
internal class PickerTapHandler(
    private val bmp: Bitmap,
    private val spotState: MutableState<IntOffset?>,
    private val argbState: MutableState<Int?>,
    private val copiedHexState: MutableState<String?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures suspends and keeps handling taps until the pointer input scope is
        // cancelled.
        detectTapGestures(onTap = { handleTap(this, bmp, spotState, argbState, copiedHexState, it) })
    }
}

private fun handleTap(
    p:PointerInputScope,
    bmp: Bitmap,
    spotState: MutableState<IntOffset?>,
    argbState: MutableState<Int?>,
    copiedHexState: MutableState<String?>,
    offset: Offset
) {
    // When mapTapToPixel returns null nothing is written, so the previous spot and colour stay.
    mapTapToPixel(offset, p.size.width.toFloat(), p.size.height.toFloat(), bmp.width, bmp.height)?.let { px ->
        var spot by spotState
        var argb by argbState
        var copiedHex by copiedHexState
        // The by delegates write straight through to the shared states.
        spot = px
        // getPixel returns packed ARGB and throws if px lies outside the bitmap.
        argb = bmp.getPixel(px.x, px.y)
        // Drops any copied marker so it can't apply to the new colour.
        copiedHex = null
    }
}
