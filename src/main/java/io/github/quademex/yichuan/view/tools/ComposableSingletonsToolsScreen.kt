/*
 * A single object holds one back-arrow icon lambda, so each access returns the same instance
 * instead of building a new one.
 */
package io.github.quademex.yichuan.view.tools

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// 工具页 TopAppBar 返回图标的共用 lambda。
internal object ComposableSingletonsToolsScreen {

    /**
     * The string 返回 is the icon's content description, read out by accessibility services.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Default.ArrowBack, "返回")
    }

}
