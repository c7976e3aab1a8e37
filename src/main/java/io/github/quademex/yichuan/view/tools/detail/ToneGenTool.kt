/*
 * Builds the tone generator page. Compose state holds the controls, and a SideEffect copies them
 * into one remembered ToneEngine after each composition. While running, a polling loop reads the
 * engine's current frequency, sweep progress and failure back into state every 50 ms. The
 * start/stop button starts or stops the engine and flips running, which restarts or ends that
 * loop. The frequency slider works on a 0..1 position that the two helpers map logarithmically
 * onto 20–20000 Hz, and leaving the page stops the engine.
 */
package io.github.quademex.yichuan.view.tools.detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.view.tools.FactCard
import kotlinx.coroutines.delay
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

/** 频率滑块的两端（Hz），与 [ToneEngine] 的钳制范围一致。 */
private const val TONE_MIN_HZ = 20f
private const val TONE_MAX_HZ = 20_000f

/** 滑块位置 0..1 → 频率：对数刻度，0.5 约 632 Hz（与扫频同一条曲线）。 */
private fun hzOfPosition(p: Float): Float = TONE_MIN_HZ * (TONE_MAX_HZ / TONE_MIN_HZ).pow(p.coerceIn(0f, 1f))

/**
 * This is the inverse of hzOfPosition, ln(hz/20) / ln(1000). For example, 1000 Hz gives ln 50 / ln
 * 1000 ≈ 3.912 / 6.908 ≈ 0.566. Out-of-range input is clamped first, so the result stays in 0..1.
 */
private fun positionOfHz(hz: Float): Float =
    (ln(hz.coerceIn(TONE_MIN_HZ, TONE_MAX_HZ) / TONE_MIN_HZ) / ln(TONE_MAX_HZ / TONE_MIN_HZ)).coerceIn(0f, 1f)

/** 音频发生器工具页：定频或对数扫频的正弦波，可只出左 / 右声道。 */
@Composable
fun ToneGenTool() {
    var frequency by remember { mutableFloatStateOf(440f) }
    var amplitude by remember { mutableFloatStateOf(0.15f) }
    var sweeping by remember { mutableStateOf(false) }
    var sweepSeconds by remember { mutableFloatStateOf(10f) }
    var channel by remember { mutableStateOf(ToneChannel.Both) }
    var running by remember { mutableStateOf(false) }
    // Holds the engine's last polled frequency. It is displayed only while running, so during a
    // sweep the big readout moves with the sweep.
    var shownHz by remember { mutableDoubleStateOf(440.0) }
    var sweepPhase by remember { mutableFloatStateOf(0f) }
    // The polling loop sets this error text, the start button clears it, and it is shown under the
    // button.
    var fault by remember { mutableStateOf<String?>(null) }

    // Remember keeps one engine across recompositions, so the SideEffect writes, start, stop and
    // the dispose handler all reach the same instance.
    val engine = remember { ToneEngine() }
    // 控件改动直接同步进引擎；音频线程每个缓冲区读一次
    SideEffect {
        engine.frequency = frequency.toDouble()
        engine.amplitude = amplitude
        engine.channel = channel
        engine.sweeping = sweeping
        engine.sweepSeconds = sweepSeconds.toDouble()
    }

    // 运行时轮询音频线程写回的当前频率与扫频进度；引擎报错时停下并显示错误
    LaunchedEffect(running) {
        // Setting running to false on failure ends this loop on its next check. A change of
        // running from the button also cancels the effect and relaunches it under the new key.
        while (running) {
            shownHz = engine.currentHz
            sweepPhase = engine.sweepPhase
            val fail = engine.failure
            if (fail != null) {
                fault = fail
                running = false
            }
            // 50 ms gives about 20 reads a second for the readout and the progress bar.
            delay(50)
        }
    }

    // 离开这一页时停止发声
    DisposableEffect(Unit) { onDispose { engine.stop() } }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        FactCard("音频发生器", Icons.Filled.MusicNote) {
            Text(
                when {
                    // When stopped, sweep mode shows the fixed range instead and fixed mode shows
                    // the slider value.
                    running -> "%.0f Hz".fmt(shownHz)
                    sweeping -> "20 Hz → 20 kHz"
                    else -> "%.0f Hz".fmt(frequency)
                },
                style = MaterialTheme.typography.displaySmall,
                fontFamily = FontFamily.Monospace,
                color = if (running) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            )
            Text(
                (if (sweeping) "扫频 · 每 ${sweepSeconds.roundToInt()} 秒一轮" else "固定频率") +
                    " · " + channelName(channel) + " · 音量 ${(amplitude * 100).roundToInt()}%",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            if (sweeping) {
                // Progress reads 0 while stopped, because sweepPhase keeps its last polled value
                // after the loop ends.
                LinearProgressIndicator(
                    progress = { if (running) sweepPhase else 0f },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = !sweeping,
                onClick = { sweeping = false },
                label = ComposableSingletonsToneGenTool.fixedFrequencyLabel,
            )
            FilterChip(
                selected = sweeping,
                onClick = { sweeping = true },
                label = ComposableSingletonsToneGenTool.sweepLabel,
            )
        }

        if (sweeping) {
            // The value is rounded to whole seconds, so the engine only ever gets integer periods
            // from 1 to 60.
            LabeledSlider(
                "扫频周期", "${sweepSeconds.roundToInt()} 秒", sweepSeconds, 1f..60f,
            ) { sweepSeconds = it.roundToInt().toFloat() }
        } else {
            // 滑块按对数刻度走，低频段不至于挤在最左边一小截
            LabeledSlider(
                "频率", "%.0f Hz".fmt(frequency), positionOfHz(frequency), 0f..1f,
            ) { frequency = hzOfPosition(it) }
        }

        // 上限 0.8 与引擎的钳制一致
        LabeledSlider(
            "音量", "${(amplitude * 100).roundToInt()}%", amplitude, 0f..0.8f,
        ) { amplitude = it }

        Text("声道", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            listOf(ToneChannel.Left, ToneChannel.Right, ToneChannel.Both).forEach { ch ->
                FilterChip(selected = channel == ch, onClick = { channel = ch }, label = { Text(channelName(ch)) })
            }
        }

        // On start, fault is cleared before engine.start, so an old error disappears once playback
        // begins. Setting running then relaunches the polling loop, which reports any new failure.
        Button(onClick = {
            if (running) {
                engine.stop()
                running = false
            } else {
                fault = null
                engine.start()
                running = true
            }
        }) { Text(if (running) "停止" else "开始") }
        fault?.let {
            Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
        }

        FactCard("说明") {
            ComposableSingletonsToneGenTool.toneFactRows()
        }
    }
}

/** 声道文案。 */
private fun channelName(ch: ToneChannel): String = when (ch) {
    ToneChannel.Left -> "左声道"
    ToneChannel.Right -> "右声道"
    ToneChannel.Both -> "双声道"
}
