/*
 * Holds one shared RowScope composable lambda that renders the label text for starting the
 * fullscreen check.
 */
package io.github.quademex.yichuan.view.tools.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsScreenInfoTool {
    internal val startFullscreenTestLabel: @Composable RowScope.() -> Unit = {
        Text(text = "开始全屏检测")
    }
}
