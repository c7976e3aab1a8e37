/*
 * Provides two fixed fact rows shown when the device lacks a rotation vector sensor, with no
 * fallback.
 */
package io.github.quademex.yichuan.view.tools.detail

import androidx.compose.runtime.Composable
import io.github.quademex.yichuan.view.tools.FactRow

internal val compassStatusRows: @Composable () -> Unit
    @Composable get() = { FactRow("状态", "这台机器没有旋转矢量传感器"); FactRow("意味着", "没有传感器融合可用，而磁力计直读会被机身铁磁体带偏，所以这里不做降级方案") }
