/*
 * Holds fixed composable content for a barometer screen: two fact rows for devices without a
 * barometer, and text labels for four buttons.
 */
package io.github.quademex.yichuan.view.tools.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.github.quademex.yichuan.view.tools.FactRow

internal val barometerFactRows: @Composable () -> Unit
    @Composable get() = { FactRow("状态", "这台机器没有气压计"); FactRow("意味着", "海拔和楼层判断都没有硬件来源，GPS 海拔精度远不如气压计，不做降级") }

internal val setBaselineButtonLabel: @Composable RowScope.() -> Unit
    @Composable get() = { Text("把当前设为基准") }

internal val resetSeaLevelButtonLabel: @Composable RowScope.() -> Unit
    @Composable get() = { Text("海平面气压复位") }

/**
 * The RowScope receiver lets these labels fill a Material button's content slot, and each read of
 * the getter builds a fresh lambda.
 */
internal val increaseButtonLabel: @Composable RowScope.() -> Unit
    @Composable get() = { Text("p₀ +1") }

internal val decreaseButtonLabel: @Composable RowScope.() -> Unit
    @Composable get() = { Text("p₀ −1") }
