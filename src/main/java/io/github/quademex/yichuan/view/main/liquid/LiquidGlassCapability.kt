/*
 * Gates the glass effect on Android 13 (API 33) and holds text describing the fallback.
 */
package io.github.quademex.yichuan.view.main.liquid

import android.os.Build

object LiquidGlassCapability {
    /** 需要 API 33+；低版本走兜底样式。 */
    val supported: Boolean
        get() = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU

    val unsupportedNote = "这台设备的系统版本低于 Android 13，玻璃走的是不透明兜底样式"
}
