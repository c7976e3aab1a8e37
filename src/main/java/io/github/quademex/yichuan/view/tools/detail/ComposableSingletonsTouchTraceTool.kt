package io.github.quademex.yichuan.view.tools.detail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import io.github.quademex.yichuan.view.tools.FactRow

// Shared composable lambdas for the static parts of the touch trace tool.
internal object ComposableSingletonsTouchTraceToolKt {
    /**
     * Each instance is built once and reused, so its integer key must stay unique among these
     * lambdas. Passing false leaves it untracked, which fits because nothing is captured. This
     * label keeps the default text color.
     */
    internal val `lambda$_657100950`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-657100950, false) @Composable { _: RowScope ->
            Text("打开全屏触控板")
        } as Function3<RowScope, Composer, Int, Unit>

    /**
     * 0xFF8AB4F8 is ARGB with alpha 0xFF, so the color is fully opaque. The close label reuses it.
     */
    internal val `lambda$107551450`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(107551450, false) @Composable { _: RowScope ->
            Text(text = "清空", color = Color(0xFF8AB4F8))
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$2017369155`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(2017369155, false) @Composable { _: RowScope ->
            Text(text = "关闭", color = Color(0xFF8AB4F8))
        } as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$1592057061`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(1592057061, false) @Composable {
            // Rows render top to bottom in this order. The closing Unit makes the lambda's result
            // Unit.
            FactRow("同时触点数", "面板声称支持几点，实际能识别几点")
            FactRow("触点轨迹", "每根手指一条独立颜色的线，带编号")
            FactRow("压力与面积", "轻按 / 重按 / 手掌误触都看得出来")
            FactRow("触摸采样率", "每秒采到多少个事件，和刷新率是两回事")
            Unit
        } as Function2<Composer, Int, Unit>

    internal val `lambda$_981370276`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-981370276, false) @Composable {
            FactRow("画", "几根手指一起按上去拖，看轨迹是否连续、是否串色")
            FactRow("数", "「最大同时」那行会记下你按到过的最多点数")
            FactRow("查", "四角和边缘各划一遍，找触摸死区")
            FactRow("退出", "返回键或左上角「关闭」")
            Unit
        } as Function2<Composer, Int, Unit>
}
