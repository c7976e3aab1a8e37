/*
 * A Compose metronome screen keeps tempo, beats per bar, accent and run state in remembered state
 * and copies those settings into a MetronomeEngine after every recomposition. While running, it
 * polls the engine every 10 ms to move the beat indicator. The indicator advances only when the
 * engine's beat sequence has changed and the elapsed-realtime clock has reached that beat's
 * audible time, so the light trails the sound instead of leading it. Start must record the current
 * sequence before starting the engine, and leaving the screen stops it. A helper synthesizes click
 * samples at 48 kHz as a decaying sine with a short linear attack.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import io.github.quademex.yichuan.view.tools.FactCard
import io.github.quademex.yichuan.view.tools.FactRow
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.roundToInt
import kotlin.math.sin

/** 节拍器工具页。 */
@Composable
fun MetronomeTool() {
    var bpm by remember { mutableIntStateOf(100) }
    var beats by remember { mutableIntStateOf(4) }
    var accent by remember { mutableStateOf(true) }
    var running by remember { mutableStateOf(false) }
    // Index of the lit beat within the bar; any negative value means no beat is shown, and the
    // label then reads "未开始".
    var displaying by remember { mutableIntStateOf(-1) }
    // Last engine beatSeq that was displayed; a differing value is how the polling loop detects
    // that a new beat was produced.
    var lastSeq by remember { mutableIntStateOf(0) }
    var fault by remember { mutableStateOf<String?>(null) }

    // Remembered so one engine lives across recompositions; the DisposableEffect below is what
    // stops it.
    val engine = remember { MetronomeEngine() }
    // 控件改动直接同步进引擎
    SideEffect {
        // SideEffect runs after each successful recomposition, so a slider or chip change reaches
        // the engine on the next frame rather than immediately.
        engine.bpm = bpm
        engine.beatsPerBar = beats
        engine.accent = accent
    }

    // 指示灯等到这一拍实际出声的时刻（beatAudibleAt）才切过去；引擎报错时停下并显示错误
    LaunchedEffect(running) {
        // The loop re-reads running on every pass, so setting it false below ends the loop;
        // changing the key also cancels and restarts this effect.
        while (running) {
            val seq = engine.beatSeq
            // Example: if beatAudibleAt lies 40 ms in the future, the new beat is held back about
            // 40 ms, plus up to 10 ms of polling delay.
            if (seq != lastSeq && SystemClock.elapsedRealtime() >= engine.beatAudibleAt) {
                lastSeq = seq
                displaying = engine.beatInBar
            }
            val fail = engine.failure
            // On an engine failure the message is shown, running is cleared, and the indicator is
            // reset to its idle state.
            if (fail != null) {
                fault = fail
                running = false
                displaying = -1
            }
            delay(10)
        }
    }

    // 离开这一页时停止发声
    DisposableEffect(Unit) { onDispose { engine.stop() } }

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        FactCard("节拍器", Icons.Filled.Timer) {
            Text(
                "$bpm",
                style = MaterialTheme.typography.displayMedium,
                fontFamily = FontFamily.Monospace,
                color = if (running) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
            )
            Text(
                "BPM　每小节 $beats 拍" + if (accent) "　强拍重音" else "",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Beat 0 is drawn larger to mark the downbeat; a circle lights only while running
                // and matching displaying.
                repeat(beats) { beat ->
                    val lit = running && beat == displaying
                    Box(
                        Modifier
                            .size(if (beat == 0) 24.dp else 19.dp)
                            .background(
                                if (lit) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.surfaceVariant,
                                CircleShape,
                            )
                    )
                }
                Text(
                    if (displaying < 0) "未开始" else "第 ${displaying + 1} 拍",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }

        // The slider reports floats over 30..240 and bpm stores the rounded value, e.g. 99.6
        // becomes 100.
        LabeledSlider(
            "速度", "$bpm BPM", bpm.toFloat(), 30f..240f,
        ) { bpm = it.roundToInt() }
        Text("拍号（每小节几拍）", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Only these beat counts are offered, so beats always stays 2, 3, 4 or 6 unless reset.
            listOf(2, 3, 4, 6).forEach { n ->
                FilterChip(selected = beats == n, onClick = { beats = n }, label = { Text("$n 拍") })
            }
        }
        FilterChip(
            selected = accent,
            onClick = { accent = !accent },
            label = { Text(if (accent) "强拍重音：开" else "强拍重音：关") },
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(onClick = {
                if (running) {
                    // Stopping clears displaying to -1 so the circles go dark and the label
                    // returns to its idle text.
                    engine.stop()
                    running = false
                    displaying = -1
                } else {
                    fault = null
                    // Seeding lastSeq with the current sequence before start keeps a value left
                    // from an earlier run from lighting a beat instantly.
                    lastSeq = engine.beatSeq
                    displaying = -1
                    engine.start()
                    running = true
                }
            }) { Text(if (running) "停止" else "开始") }
            OutlinedButton(
                onClick = { bpm = 100; beats = 4; accent = true },
                enabled = !running,
            ) { Text("重置") }
        }
        fault?.let {
            Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error)
        }
        FactCard("说明") {
            FactRow("采样率 / 编码", "48000 Hz · PCM16 · 单声道")
            FactRow("咔哒声", "代码算的衰减正弦：强拍 1760 Hz / 弱拍 880 Hz，30 ms")
            FactRow("节拍落点", "音频线程按采样序号排布，落点精度 = 1/48000 秒")
            FactRow(
                "写播延迟",
                if (engine.latencyMs > 0) "约 ${engine.latencyMs} ms（按缓冲区估算，仅用于让指示灯追上耳朵）"
                else "播放后才有测量值",
            )
            FactRow("BPM 改动", "下一拍生效，不打断正在响的这一拍")
        }
        Text(
            "抖动在「生成」这一层已经压到采样级，但「你听到」还要叠设备自己的输出延迟：" +
                    "外放一般几十毫秒，蓝牙可以到 100~200 ms，那种情况下指示灯一定会早于声音，" +
                    "这里没有做（也做不到）跨设备的延迟标定。另外它不会响铃、不进通知栏；" +
                    "离开这一页会立刻停，但只把 App 切到后台不会停。",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Stacks a label and a caller-formatted value text above a Slider. The raw float from
 * onValueChange is passed straight to the caller, which does any rounding.
 */
@Composable
internal fun LabeledSlider(
    label: String,
    valueText: String,
    value: Float,
    valueRange: ClosedFloatingPointRange<Float>,
    enabled: Boolean = true,
    onValueChange: (Float) -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(valueText, style = MaterialTheme.typography.labelMedium, fontFamily = FontFamily.Monospace)
        }
        // No steps are set, so the slider is continuous.
        Slider(value = value, onValueChange = onValueChange, valueRange = valueRange, enabled = enabled)
    }
}

/**
 * Sample rate used for every frame and time conversion in click synthesis.
 */
private const val METRO_SAMPLE_RATE = 48000

/** 一声咔哒的时长（毫秒） */
private const val METRO_CLICK_MS = 30.0

/** 单次写入上限：256 样本 ≈ 5.3 ms */
private const val METRO_CHUNK_FRAMES = 256

/**
 * 代码合成的咔哒声：衰减正弦 × 起手 1.5 ms 线性上扬。
 */
internal fun buildClick(frequencyHz: Double, peak: Double): FloatArray {
    // 48000 × 1.5 / 1000 = 72 frames of linear attack; the floor of 1 guards the division below.
    val attackFrames = (METRO_SAMPLE_RATE * 1.5 / 1000).toInt().coerceAtLeast(1)
    val decayPerSec = -105.0 // 30 ms 时衰减到约 e^-3.15 ≈ 0.043
    // 48000 × 30 / 1000 = 1440 frames per click.
    val frames = FloatArray((METRO_SAMPLE_RATE * METRO_CLICK_MS / 1000).toInt())
    for (i in frames.indices) {
        val t = i.toDouble() / METRO_SAMPLE_RATE
        val envelope = exp(decayPerSec * t)
        // At i = 0 the ramp factor is 0, so every click starts from silence. The ramp reaches 1 at
        // frame 72, after which only the exponential envelope and peak scale the sine.
        frames[i] = (sin(2.0 * PI * frequencyHz * t) * envelope *
                (if (i < attackFrames) i.toDouble() / attackFrames else 1.0) * peak).toFloat()
    }
    // Returns a new array on each call; frequency and peak alone decide the shape.
    return frames
}
