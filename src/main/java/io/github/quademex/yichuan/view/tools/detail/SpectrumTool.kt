/*
 * Shows a live spectrum of the microphone with 28 log-spaced bars, or a permission card while
 * recording access is missing. Once access is granted, each new audio frame feeds a peak-hold pass
 * that keeps per-band peaks and their refresh times in state. The canvas then draws grid, bars,
 * peak marks and frequency labels from the frame. A readings card adds total level, the loudest
 * band and a representative band width, taken from the band helpers at the bottom.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.Manifest
import android.content.Context
import android.graphics.Paint
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Equalizer
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.neverEqualPolicy
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.ActivityCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import io.github.quademex.yichuan.view.tools.FactCard
import io.github.quademex.yichuan.view.tools.FactRow
import kotlin.math.log10
import kotlin.math.pow
import kotlin.math.roundToInt

@Composable
fun SpectrumTool() {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // Starts from the current grant state; the launcher callback overwrites it with the dialog
    // result, and every resume reads it again (the user may have granted it in the settings).
    // Every write recomposes, an unchanged false too, so the rationale check is read again.
    var granted by remember { mutableStateOf(hasRecordAudio(context), neverEqualPolicy()) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted = it }
    LifecycleResumeEffect(Unit) {
        granted = hasRecordAudio(context)
        onPauseOrDispose { }
    }

    if (!granted) {
        // 「弹过一次+仍拒」判 永久拒绝 → 按钮转去系统设置授权。
        val askedPrefs = remember { context.getSharedPreferences("permission_asked", Context.MODE_PRIVATE) }
        var asked by remember { mutableStateOf(askedPrefs.getBoolean("record_audio", false)) }
        // Rationale is also false before the first request, so the persisted asked flag is what
        // separates never-asked from permanently denied.
        val permanentlyDenied = asked && activity != null &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)

        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            FactCard("需要录音权限", Icons.Filled.Warning) {
                Text(
                    "频谱要对麦克风采样做 FFT，系统只把录音开放给持有录音权限的应用。本页不录音、不保存、不上传。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // 按钮：没弹过→弹框申请；弹过且仍拒(永久)→去系统设置把录音权限打开。
                val onRequest = remember(permanentlyDenied, context, askedPrefs, launcher) {
                    {
                        // The flag is written before launching, so after one refusal the next
                        // composition can report permanent denial and send the user to settings.
                        if (permanentlyDenied) openAppPermissionSettings(context)
                        else { askedPrefs.edit().putBoolean("record_audio", true).apply(); asked = true; launcher.launch(Manifest.permission.RECORD_AUDIO) }
                    }
                }
                FilledTonalButton(onClick = onRequest) {
                    Text(
                        if (permanentlyDenied) "去系统设置授权" else "申请录音权限",
                    )
                }
                Text(
                    "拒绝不影响其他工具：只有这一页和「分贝仪」「调音器」用得到它。",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            AudioPermissionFooter()
        }
        // Returning here means rememberAudioFrame below is only reached once permission is
        // granted.
        return
    }

    val frame = rememberAudioFrame(active = true, wantPitch = false)
    // 峰值保持：当前值不低于峰值就刷新；超过 1 秒没刷新就回落 6 dB。
    val peaks = remember { mutableStateOf(FloatArray(BANDS) { -120f }) }
    val peakAt = remember { mutableStateOf(LongArray(BANDS)) }
    LaunchedEffect(frame) {
        val f = frame ?: return@LaunchedEffect
        val nowP = System.currentTimeMillis()
        // Copies give the state new array references; reassigning the same mutated array would not
        // count as a change and would not recompose.
        val p = peaks.value.copyOf(); val t = peakAt.value.copyOf()
        for (i in 0 until BANDS) {
            // A band at or above its peak resets the peak and its timestamp; otherwise, after 1 s
            // the peak drops 6 dB and the timer restarts, so it falls 6 dB per second down to the
            // -120 floor.
            if (f.bands[i] >= p[i]) { p[i] = f.bands[i]; t[i] = nowP }
            else if (nowP - t[i] > 1000) { p[i] = (p[i] - 6f).coerceAtLeast(-120f); t[i] = nowP }
        }
        peaks.value = p; peakAt.value = t
    }

    // Falls back to all -120 before the first frame, so bars draw at zero height and the loudest
    // band shows as a dash.
    val bands = frame?.bands ?: FloatArray(BANDS) { -120f }
    val primary = MaterialTheme.colorScheme.primary
    val accent = MaterialTheme.colorScheme.tertiary
    val onSurfaceVariant = MaterialTheme.colorScheme.onSurfaceVariant

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        FactCard(title = "实时频谱", icon = Icons.Filled.Equalizer) {
            Canvas(modifier = Modifier.fillMaxWidth().height(200.dp)) {
                val padT = 8f; val padB = 22f
                val gw = size.width
                val gh = size.height - padT - padB
                fun yOf(dbfs: Float): Float {
                    // Maps -120..0 dBFS linearly onto the plot height, clamping outside values;
                    // for example -60 gives t = 0.5, halfway between padT and padT + gh.
                    val t = (dbfs.coerceIn(-120f, 0f) + 120f) / 120f
                    return padT + gh - t * gh
                }
                // 网格：每 20 dBFS 一条
                var d = -100
                while (d <= 0) {
                    val y = yOf(d.toFloat())
                    drawLine(onSurfaceVariant.copy(alpha = 0.18f), Offset(0f, y), Offset(size.width, y), strokeWidth = 1f)
                    d += 20
                }
                // 柱子
                val bw = gw / BANDS
                // 38% of each slot is gap, split evenly on both sides so each bar is centred in
                // its slot.
                val gap = bw * 0.38f
                for (i in 0 until BANDS) {
                    val x = bw * i + gap / 2f
                    val y = yOf(bands[i])
                    drawRect(primary.copy(alpha = 0.9f), topLeft = Offset(x, y), size = Size(bw - gap, padT + gh - y))
                    // 峰值线
                    if (peaks.value[i] > -119f) {
                        val py = yOf(peaks.value[i])
                        drawRect(accent, topLeft = Offset(x, py), size = Size(bw - gap, 2.5f))
                    }
                }
                // 频率刻度（对数坐标落点）
                val labelHz = intArrayOf(63, 125, 250, 500, 1000, 2000, 4000, 8000, 16000)
                val np = Paint().apply {
                    isAntiAlias = true; textSize = 10.sp.toPx(); color = onSurfaceVariant.toArgb()
                }
                val dh = F_HI / F_LO
                for (hz in labelHz) {
                    // Same log mapping as the band edges: 63 Hz gives log10(1.575)/log10(400) ≈
                    // 0.076, and 1 kHz ≈ 0.537 of the width.
                    val t = log10(hz.toDouble() / F_LO) / log10(dh)
                    if (t < 0 || t > 1) continue
                    val x = (t * gw).toFloat()
                    drawLine(onSurfaceVariant.copy(alpha = 0.16f), Offset(x, padT), Offset(x, padT + gh), strokeWidth = 1f)
                    val text = if (hz >= 1000) "${hz / 1000}k" else "$hz"
                    val tw = np.measureText(text)
                    // The x position is clamped so edge labels stay fully inside the canvas; the
                    // baseline sits in the bottom padding.
                    drawContext.canvas.nativeCanvas.drawText(text, (x - tw / 2f).coerceIn(0f, size.width - tw), size.height - 6f, np)
                }
            }
            Text(
                "横轴按对数排，40 Hz 到 16 kHz；纵轴 −120 到 0 dBFS。蓝柱是当前帧，上面的短线是最近 1 秒的峰值。",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        FactCard(title = "读数") {
            val total = if (frame == null) "—" else "${fmtOne(frame.rmsDbfs)} dBFS（约 ${fmtOne(approxDbFromDbfs(frame.rmsDbfs))} dB）"
            FactRow("总声级", total)
            FactRow("最响的频段", loudestBand(bands))
            FactRow("每根柱子的带宽", "约 ${bandWidthHz()} Hz（约 1/3 倍频程）")
            Text(
                "「最响的频段」是当前帧里 dBFS 最高的那一根，不代表音高 —— 音高请看「调音器」，它会算基频，不会把二次谐波当成音高。",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        AudioPermissionFooter()
    }
}

/**
 * The bar count, array sizes, peak arrays and band-edge exponent all depend on this value.
 */
private const val BANDS = 28

// —— 频带数学：40 Hz 起，×400，28 带。
private const val F_LO = 40.0
private const val F_HI = 16_000.0

/** 带 i 的下沿频率（Hz）。 */
private fun bandLowHz(i: Int): Double = F_LO * (F_HI / F_LO).pow(i.toDouble() / BANDS)

/** 取中间一带相邻下沿之差作为代表带宽，约 1/3 倍频程。 */
private fun bandWidthHz(): Int =
    (bandLowHz(BANDS / 2 + 1) - bandLowHz(BANDS / 2)).roundToInt()

private fun loudestBand(b: FloatArray): String {
    var i = 0
    // Strict comparison keeps the lowest index on ties.
    for (k in b.indices) if (b[k] > b[i]) i = k
    // A maximum at or below -119 dBFS means silence or no frame, so a dash is shown instead of a
    // band.
    if (b[i] <= -119f) return "—"
    // The upper edge is the next band's lower edge, so the last band ends at exactly 16 kHz.
    return "${bandLowHz(i).roundToInt()}–${bandLowHz(i + 1).roundToInt()} Hz（${fmtOne(b[i])} dBFS）"
}
