@file:Suppress("ktlint", "detekt")

package io.github.quademex.yichuan.view.tools.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button labels for setting and clearing the level tool's zero point.
 @Suppress("unused", "UndocumentedPublicClass", "UndocumentedPublicFunction") internal object ComposableSingletonsLevelTool {
/**
 * Label for taking the current pose as level. The next label clears that zero point.
 */
val setLevelLabel: @Composable() (RowScope.() -> Unit) = {
        Text("把当前姿态设为水平")
    }
val clearZeroLabel: @Composable() (RowScope.() -> Unit) = {
        Text("清除归零")
    }
}
