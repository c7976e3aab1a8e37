/*
 * Sealed set of outcomes: Idle and TooLong carry nothing, while Ok holds a Bitmap.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.graphics.Bitmap

internal sealed interface QrResult {
    data object Idle : QrResult
    class Ok(val bitmap: Bitmap) : QrResult
    data object TooLong : QrResult
}
