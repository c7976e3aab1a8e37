/*
 * Defines the main tabs, each pairing a Chinese display label with a filled Material icon vector.
 */
package io.github.quademex.yichuan.view.main

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** 4 个主 Tab。 */
enum class YichuanTab(val label: String, val icon: ImageVector) {
    /**
     * Declaration order sets each tab's ordinal and the order that entries are listed in.
     */
    Home("首页", Icons.Filled.Home),
    Tools("工具", Icons.Filled.Build),
    Theme("主题", Icons.Filled.Palette),
    Settings("设置", Icons.Filled.Settings),
}
