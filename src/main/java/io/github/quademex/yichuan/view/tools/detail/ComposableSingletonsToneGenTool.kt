/*
 * Holds the tone generator page's two mode chip labels and its fact rows as capture-free lambdas,
 * so each composition reuses one instance. ToneGenTool passes the two labels to its mode
 * FilterChips and calls the rows inside its 说明 FactCard.
 */
package io.github.quademex.yichuan.view.tools.detail

import androidx.compose.runtime.Composable
import io.github.quademex.yichuan.view.tools.FactRow
import androidx.compose.material3.Text

internal object ComposableSingletonsToneGenTool {
    /**
     * Label of the chip that is selected while sweeping is false.
     */
    internal val fixedFrequencyLabel: @Composable () -> Unit = {
        Text(text = "固定频率")
    }

    internal val sweepLabel: @Composable () -> Unit = {
        Text(text = "扫频")
    }

    /**
     * 20·log10(0.8) ≈ -1.94 dB, hence the stated -2 dBFS. A 35 ms time constant covers about 63%
     * of a volume step within 35 ms.
     */
    internal val toneFactRows: @Composable () -> Unit = {
        FactRow(
            label = "采样率 / 编码",
            "48000 Hz · PCM16 · 立体声",
        )
        FactRow(
            label = "幅度上限",
            "80% 满量程（约 -2 dBFS），余下 20% 故意不给",
        )
        FactRow(
            label = "相位",
            "跨缓冲持续累加并折回 2π，改频率不出咔哒声",
        )
        FactRow(
            label = "音量变化",
            "一阶平滑，约 35 ms 时间常数；起播因此自带淡入",
        )
        FactRow(
            label = "扫频",
            "对数（等倍频程），跑完立刻循环，接缝处相位连续",
        )
        FactRow(
            label = "权限",
            "无",
        )
    }
}
