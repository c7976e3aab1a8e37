package io.github.quademex.yichuan.view.tools.detail

import android.graphics.Bitmap

/** 从相册选中的一张图：解码后的 Bitmap、原始宽高，以及是否按 EXIF 旋转过。 */
internal class PickedImage(
    val bitmap: Bitmap,
    val originalW: Int,
    val originalH: Int,
    val exifRotated: Boolean,
)
