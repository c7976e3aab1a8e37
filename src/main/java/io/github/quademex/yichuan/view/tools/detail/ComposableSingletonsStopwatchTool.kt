/*
 * Holds shared composable lambdas for the stopwatch tool: two tab labels, three RowScope button
 * labels and one block of timing FactRow entries, each a fixed val reused across recompositions.
 */
package io.github.quademex.yichuan.view.tools.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.github.quademex.yichuan.view.tools.FactRow

internal object ComposableSingletonsStopwatchTool {
    internal val stopwatchTabLabel: @Composable () -> Unit = {
        Text(text = "秒表")
    }

    internal val countdownTabLabel: @Composable () -> Unit = {
        Text(text = "倒计时")
    }

    /**
     * The RowScope receiver fits Row-based content slots such as Material3 Button content.
     */
    internal val lapLabel: @Composable RowScope.() -> Unit = {
        Text(text = "计次")
    }

    internal val stopwatchResetLabel: @Composable RowScope.() -> Unit = {
        Text(text = "复位")
    }

    internal val countdownResetLabel: @Composable RowScope.() -> Unit = {
        Text(text = "复位")
    }

    /**
     * Emits three FactRow calls with no wrapping layout, so the caller's container arranges them.
     */
    internal val timingFactRows: @Composable () -> Unit = {
        FactRow(
            label = "时间基准",
            value = "SystemClock.elapsedRealtime()，含深度睡眠，不受改时间影响",
        )
        FactRow(
            label = "刷新率",
            value = "约 20 fps（只影响你多久看到一次新数字，不影响计时精度）",
        )
        FactRow(
            label = "到点提醒",
            value = "不响铃、不通知，只在本页变红。要响得先付 VIBRATE 或 POST_NOTIFICATIONS 的代价",
        )
    }
}
