@file:Suppress("ktlint", "detekt")

package io.github.quademex.yichuan.view.tools.detail

import androidx.compose.runtime.Composable
import io.github.quademex.yichuan.view.tools.FactRow

// Fact row shown when the device has no light sensor.
 @Suppress("unused", "UndocumentedPublicClass", "UndocumentedPublicFunction") internal object ComposableSingletonsLightTool {
/**
 * Status row for devices without a light sensor. It captures no state, so one instance serves
 * everywhere.
 */
val noLightSensorRow: @Composable() (() -> Unit) = {
        FactRow("状态", "这台机器没有光线传感器")
    }
}
