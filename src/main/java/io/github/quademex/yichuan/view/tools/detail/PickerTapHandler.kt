package io.github.quademex.yichuan.view.tools.detail

import android.graphics.Bitmap
import androidx.compose.foundation.gestures.detectTapGestures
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
    private val spotDelegate: androidx.compose.runtime.MutableState<IntOffset?>,
    private val argbDelegate: androidx.compose.runtime.MutableState<Int?>,
    private val copiedHexDelegate: androidx.compose.runtime.MutableState<String?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        val bmp = this@PickerTapHandler.bmp
        val spotDelegate = this@PickerTapHandler.spotDelegate
        val argbDelegate = this@PickerTapHandler.argbDelegate
        val copiedHexDelegate = this@PickerTapHandler.copiedHexDelegate
        // `this` is the PointerInputScope, passed so handleTap can map the tap against the layout
        // size.
        detectTapGestures(onTap = { handleTap(this, bmp, spotDelegate, argbDelegate, copiedHexDelegate, it) })
    }
}

private fun handleTap(
    p:PointerInputScope,
    bmp: Bitmap,
    spotDelegate: androidx.compose.runtime.MutableState<IntOffset?>,
    argbDelegate: androidx.compose.runtime.MutableState<Int?>,
    copiedHexDelegate: androidx.compose.runtime.MutableState<String?>,
    offset: Offset
) {
    // A tap that maps to no pixel leaves all state unchanged.
    mapTapToPixel(offset, p.size.width.toFloat(), p.size.height.toFloat(), bmp.width, bmp.height)?.let { px ->
        var spot by spotDelegate
        var argb by argbDelegate
        var copiedHex by copiedHexDelegate
        // Spot and colour are written together so they always describe the same pixel.
        spot = px
        argb = bmp.getPixel(px.x, px.y)
        // A copied hex belongs to the previous colour, so it is cleared.
        copiedHex = null
    }
}
