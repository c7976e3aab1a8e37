package io.github.quademex.yichuan.view.tools.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import io.github.quademex.yichuan.view.tools.FactRow

// Shared composable lambdas for the static parts of the touch trace tool.
internal object ComposableSingletonsTouchTraceTool {
    /**
     * This label keeps the default text color.
     */
    internal val openTouchBoardLabel: @Composable RowScope.() -> Unit = {
        Text("打开全屏触控板")
    }

    /**
     * 0xFF8AB4F8 is ARGB with alpha 0xFF, so the color is fully opaque. The close label reuses it.
     */
    internal val clearLabel: @Composable RowScope.() -> Unit = {
        Text(text = "清空", color = Color(0xFF8AB4F8))
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = "关闭", color = Color(0xFF8AB4F8))
    }

    internal val checksFactRows: @Composable () -> Unit = {
        // Rows render top to bottom in this order.
        FactRow("同时触点数", "面板声称支持几点，实际能识别几点")
        FactRow("触点轨迹", "每根手指一条独立颜色的线，带编号")
        FactRow("压力与面积", "轻按 / 重按 / 手掌误触都看得出来")
        FactRow("触摸采样率", "每秒采到多少个事件，和刷新率是两回事")
    }

    internal val howToFactRows: @Composable () -> Unit = {
        FactRow("画", "几根手指一起按上去拖，看轨迹是否连续、是否串色")
        FactRow("数", "「最大同时」那行会记下你按到过的最多点数")
        FactRow("查", "四角和边缘各划一遍，找触摸死区")
        FactRow("退出", "返回键或左上角「关闭」")
    }
}
