/*
 * Holds one composable lambda with a reference of standard guitar, bass and ukulele tunings and a
 * note on the A4 = 440 Hz anchor.
 */
package io.github.quademex.yichuan.view.tools.detail

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import io.github.quademex.yichuan.view.tools.FactRow

// Shared composable lambda for the standard tunings reference in the tuner tool.
internal object ComposableSingletonsTunerTool {
    /**
     * Each pitch is in Hz, and each octave halves it: A2 110.00 is 440 / 4. The caption's 442 Hz
     * anchor would shift readings by about 7.85 cents.
     */
    internal val standardTuningsRows: @Composable () -> Unit =
        {
            FactRow("吉他（6 弦）", "E2 82.41 · A2 110.00 · D3 146.83 · G3 196.00 · B3 246.94 · E4 329.63")
            FactRow("贝斯（4 弦）", "E1 41.20 · A1 55.00 · D2 73.42 · G2 98.00")
            FactRow("尤克里里", "G4 392.00 · C4 261.63 · E4 329.63 · A4 440.00")
            Text(
                text = "音名后面的数字是八度。十二平均律锚定 A4 = 440 Hz —— 有些乐团用 442 或 415，那时这里的「准」会整体偏几音分。",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
}
