/*
 * Supplies one composable that explains the missing rotation vector sensor in two fact rows; as a
 * singleton object property, every read returns the same lambda.
 */
@file:Suppress("ktlint", "detekt")

package io.github.quademex.yichuan.view.tools.detail

import androidx.compose.runtime.Composable
import io.github.quademex.yichuan.view.tools.FactRow

// Fact rows shown when the device has no rotation vector sensor.
 @Suppress("unused", "UndocumentedPublicClass", "UndocumentedPublicFunction") internal object ComposableSingletonsGyro3DTool {
/**
 * Rows are emitted in order: the status first, then why the page offers no fallback.
 */
val noRotationVectorRows: @Composable() (() -> Unit) = {
        FactRow(
            "状态",
            "这台设备没有旋转矢量传感器",
        )
        FactRow(
            "意味着",
            "没有它只能拿陀螺仪硬积分：静止时的零偏会越积越多，半分钟就飘得看不出方向；另一种能用的传感器没有磁力计，转一圈回不到原处。所以这一页不做降级。",
        )
    }
}
