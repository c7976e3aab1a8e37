/*
 * Estimates a sound level from microphone frames and shows it as a large reading, a scrolling
 * trail, running statistics and the raw dBFS values. The screen first checks the record-audio
 * permission; without it, only a card that asks for it or opens system settings is shown. Once
 * granted, it subscribes to frames, and each new frame runs an effect that appends a clamped
 * estimate to the trail history and updates min, max, sum and count. Those remembered states drive
 * the canvas and the statistics card, while the helpers at the end format numbers, describe bands
 * and pick the reading colour.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.lifecycle.compose.LifecycleResumeEffect
import io.github.quademex.yichuan.view.tools.DenseFactRow
import io.github.quademex.yichuan.view.tools.FactCard
import io.github.quademex.yichuan.view.tools.FactRow
import java.util.Locale
import kotlin.math.max

/**
 * 分贝仪 —— 由麦克风原始采样估算 dB，未经校准。
 *
 * 只在这一页订阅采样流。
 */
@Composable
fun DecibelTool() {
    val ctx = LocalContext.current
    val activity = LocalActivity.current
    // Seeded from hasRecordAudio, then set by the launcher callback and again on every resume
    // (the user may have granted it in the settings). Every write recomposes, an unchanged false
    // too, so the rationale check below is read again after each answer.
    var granted by remember { mutableStateOf(hasRecordAudio(ctx), neverEqualPolicy()) }
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted = it }
    LifecycleResumeEffect(Unit) {
        granted = hasRecordAudio(ctx)
        onPauseOrDispose { }
    }
    if (!granted) {
        // Android's shouldShowRequestPermissionRationale is false both before the first request
        // and after a permanent denial; this persisted "record_audio" flag is what tells those two
        // cases apart.
        val askedStore = remember { ctx.getSharedPreferences("permission_asked", Context.MODE_PRIVATE) }
        var asked by remember { mutableStateOf(askedStore.getBoolean("record_audio", false)) }
        // Example: on a first visit asked is false, so the button requests the permission; after
        // the user has denied with "don't ask again", asked is true and the rationale is false, so
        // the button opens settings instead.
        val permanentlyDenied = asked &&
            activity != null &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            FactCard("需要录音权限", Icons.Filled.Warning) {
                Text(
                    "分贝仪要读麦克风的原始采样，系统只把录音开放给持有录音权限的应用。" +
                        "本页不录音、不保存、不上传 —— 采样只在内存里算完就丢。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                FilledTonalButton(onClick = {
                    if (permanentlyDenied) {
                        openAppPermissionSettings(ctx)
                    } else {
                        // The flag is stored before launching so that the next composition can
                        // classify the result; asked is also set locally because the remembered
                        // value is not re-read from the store.
                        askedStore.edit().putBoolean("record_audio", true).apply()
                        asked = true
                        launcher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }) {
                    Text(
                        when {
                            permanentlyDenied -> "去系统设置授权"
                            else -> "申请录音权限"
                        }
                    )
                }
                Text(
                    "拒绝不影响其他工具：只有这一页和「声音频谱」「调音器」用得到它。",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            AudioPermissionFooter()
        }
    } else {
        // 只在这一页订阅采样
        val frame = rememberAudioFrame(true, false)
        // These states survive recomposition and are only written by the effect below; they live
        // in this branch, so they start over when the permission branch is left and re-entered.
        var history by remember { mutableStateOf(emptyList<Float>()) }
        // Starts at MAX_VALUE so the first estimate always replaces it; maxDb can start at 0
        // because estimates are clamped to at least 0.
        var minDb by remember { mutableStateOf(Float.MAX_VALUE) }
        var maxDb by remember { mutableStateOf(0f) }
        var sumDb by remember { mutableStateOf(0f) }
        var n by remember { mutableStateOf(0) }
        // Unclamped, unlike the values stored in history and the statistics, so the big number may
        // fall outside 0–130.
        val level = frame?.let { approxDbFromDbfs(it.rmsDbfs) }

        // Keyed on frame, so the body reruns whenever a different frame arrives; a null frame
        // leaves every statistic untouched.
        LaunchedEffect(frame) {
            val f = frame ?: return@LaunchedEffect
            val est = approxDbFromDbfs(f.rmsDbfs).coerceIn(0f, 130f)
            // Keeps at most 120 entries, one per canvas column; the 121st sample pushes out the
            // oldest.
            history = (history + est).takeLast(120) // 约 4 秒尾迹
            if (minDb > est) minDb = est
            if (maxDb < est) maxDb = est
            sumDb += est
            n++
        }

        val colors = MaterialTheme.colorScheme
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            FactCard("当前声级（未校准）", Icons.Filled.GraphicEq) {
                Row(verticalAlignment = Alignment.Bottom) {
                    // With no frame yet the text shows "--", and the colour and description are
                    // computed as if the level were 0.
                    Text(
                        if (level != null) "%.1f".format(Locale.US, level) else "--",
                        color = levelColor(level ?: 0f, colors.primary, colors.error),
                        fontWeight = FontWeight.Bold,
                        fontFamily = FontFamily.Monospace,
                        style = MaterialTheme.typography.displayMedium
                    )
                    Text(
                        "  dB",
                        style = MaterialTheme.typography.titleMedium,
                        color = colors.onSurfaceVariant
                    )
                }
                Text(
                    describeLevel(level ?: 0f),
                    style = MaterialTheme.typography.bodySmall,
                    color = colors.onSurfaceVariant
                )

                // 120 列声级尾迹：直条高按 0–120 dB 映射，60 dB 参考线
                val primary = colors.primary
                val referenceLineColor = colors.onSurfaceVariant
                Canvas(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(72.dp)
                ) {
                    val cols = 120
                    val colW = size.width / cols
                    // Each bar leaves a 0.6 px gap but is never thinner than 1 px, so very narrow
                    // canvases still draw something.
                    val barW = max(1f, colW - 0.6f)
                    // Maps 0 dB to the bottom and 120 dB to the top; a clamped 130 dB estimate is
                    // drawn as a full-height bar.
                    fun yOf(v: Float) = size.height * (1f - v.coerceIn(0f, 120f) / 120f)
                    for (i in 0 until cols) {
                        // Example: with 30 samples the offset is 90, so column 90 shows history[0]
                        // and column 119 the newest; columns 0–89 get negative indices and a value
                        // of 0.
                        val idx = i - (cols - history.size) // 历史不满时靠右生长
                        val v = if (idx in history.indices) history[idx] else 0f
                        val h = size.height - yOf(v)
                        // Zero-height bars, from empty columns or 0 dB samples, are skipped rather
                        // than drawn.
                        if (h <= 0f) continue
                        drawRect(
                            color = primary.copy(alpha = if (idx >= 0) 0.85f else 0.12f),
                            topLeft = Offset(i * colW, yOf(v)),
                            size = Size(barW, h)
                        )
                    }
                    // 60 dB 参考线
                    val refY = yOf(60f)
                    // yOf(60) is half the height, so the reference line runs across the middle of
                    // the trail.
                    drawLine(
                        color = referenceLineColor.copy(alpha = 0.45f),
                        start = Offset(0f, refY),
                        end = Offset(size.width, refY),
                        strokeWidth = 1f
                    )
                }
                Text(
                    "条高按 0–120 dB 铺满，横向是最近约 4 秒。中间那条线是 60 dB 参考。",
                    style = MaterialTheme.typography.labelSmall,
                    color = colors.onSurfaceVariant
                )
            }

            FactCard("统计") {
                // The n > 0 guard hides the MAX_VALUE seed and avoids dividing by zero before the
                // first frame.
                DenseFactRow("最小", if (n > 0) "${fmtOne(minDb)} dB" else "—")
                DenseFactRow("平均", if (n > 0) "${fmtOne(sumDb / n)} dB" else "—")
                DenseFactRow("最大", if (n > 0) "${fmtOne(maxDb)} dB" else "—")
                DenseFactRow("采样", if (n > 0) "$n 帧" else "—")
            }

            FactCard("原始量") {
                // Shows the frame's RMS and peak dBFS as they are, before approxDbFromDbfs is
                // applied.
                FactRow(
                    "dBFS（相对满量程）",
                    frame?.let { "${fmtOne(it.rmsDbfs)} dBFS ／ 峰值 ${fmtOne(it.peakDbfs)} dBFS" } ?: "—"
                )
                Text(
                    "上面那个「dB」是 dBFS 加固定偏移估出来的，没有标定；这里的 dBFS 才是没被换算过的原始量，0 表示削顶。",
                    style = MaterialTheme.typography.labelSmall,
                    color = colors.onSurfaceVariant
                )
            }

            AudioPermissionFooter()
        }
    }
}

/** 录音权限说明：申请时机、停录释放、不存不传 */
@Composable
fun AudioPermissionFooter() {
    Text(
        """
        录音权限只在进入本页时申请，不随应用启动。
        离开本页立刻停止采集并释放麦克风 —— 否则状态栏会一直亮着录音图标。
        采样只在内存里算完就丢：不存文件、不上传、不留历史。
        """.trimIndent(),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant
    )
}

/**
 * Locale.US keeps the decimal point a dot on every device locale, e.g. 42.37 becomes "42.4".
 */
fun fmtOne(v: Float) = "%.1f".format(Locale.US, v)

/** 打开本应用的系统详情页 */
fun openAppPermissionSettings(context: Context) {
    // Any exception from startActivity is swallowed, so if the settings screen cannot be opened
    // the button simply does nothing.
    runCatching {
        context.startActivity(
            Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null)
            )
        )
    }
}

/**
 * Each bound is exclusive and checked in order, so 55 dB falls into the sub-70 band and anything
 * from 100 up gets the last text.
 */
fun describeLevel(db: Float): String = when {
    db < 20f -> "极安静：录音棚底噪量级，人耳几乎不觉得有声"
    db < 30f -> "很安静：夜晚卧室、安静的图书馆"
    db < 40f -> "安静：正常住家白天、轻声谈话"
    db < 55f -> "一般：办公室、普通对话"
    db < 70f -> "偏吵：街道、吸尘器、大笑声"
    db < 85f -> "吵：繁忙马路、地铁车厢"
    db < 100f -> "很吵：电锯、演唱会前排，长时间听会伤听力"
    else -> "刺耳：接近疼阈，请离开或戴护具"
}

/**
 * Level 90 and above switches to the error colour; a missing level is passed as 0 and so always
 * gets the normal colour.
 */
private fun levelColor(db: Float, normal: Color, loud: Color): Color =
    if (db >= 90f) loud else normal
