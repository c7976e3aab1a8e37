/*
 * Resets the picker state, decodes on Dispatchers.IO, then writes the outcome into caller-owned
 * MutableStates. loadingState is only set false here, so setting it true is left to whoever starts
 * the load.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.IntOffset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 加载所选图片：先清掉上一张图、取色与像素点，再在 IO 线程 [decodeSampled]，最后落
 * 结果（成功 → 显示、清复制态；失败 → 记下原因）。
 */
internal suspend fun loadPickedImage(
    imageState: MutableState<PickedImage?>,
    argbState: MutableState<Int?>,
    spotState: MutableState<IntOffset?>,
    context: Context,
    uri: Uri,
    loadingState: MutableState<Boolean>,
    copiedHexState: MutableState<String?>,
    errorState: MutableState<String?>,
) {
    // Cleared before decoding so the old image, colour and spot are gone while the new file loads.
    imageState.value = null
    argbState.value = null
    spotState.value = null
    val result =
        withContext(Dispatchers.IO) {
            decodeSampled(context, uri)
        }
    // Loading ends for both outcomes, before branching.
    loadingState.value = false
    when (result) {
        is DecodeResult.Ok -> {
            imageState.value = result.image
            // The copied hex referred to the old image's colour, so it is dropped once a new image
            // is in place.
            copiedHexState.value = null
        }

        is DecodeResult.Failed -> errorState.value = result.reason
    }
}
