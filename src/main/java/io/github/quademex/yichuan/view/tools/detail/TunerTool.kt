/*
 * Shows a pitch tuner that only runs once the record-audio permission is held, and otherwise shows
 * a card that either requests it or sends the user to the system settings. With permission, each
 * new audio frame from rememberAudioFrame is filtered by clarity into a short history of
 * fundamental readings. The median of that history is turned by noteFromHz into a note name,
 * octave and cent offset. Those values drive the note text, a ±50-cent needle gauge and a readings
 * card, and a standard-tuning table ends the page.
 */
package io.github.quademex.yichuan.view.tools.detail

import android.Manifest
import android.content.Context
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
import androidx.compose.material.icons.filled.MusicNote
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
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.app.ActivityCompat
import androidx.core.content.edit
import androidx.lifecycle.compose.LifecycleResumeEffect
import io.github.quademex.yichuan.view.tools.DenseFactRow
import io.github.quademex.yichuan.view.tools.FactCard
import io.github.quademex.yichuan.view.tools.FactRow
import kotlin.math.abs

/* ---------- 调音器 ---------- */

@Composable
fun TunerTool() {
    val context = LocalContext.current
    val activity = LocalActivity.current
    // Set by the dialog's answer and read again on every resume (the user may have granted it in
    // the settings); every write recomposes, so the rationale check below is read again too.
    var hasPerm by remember { mutableStateOf(hasRecordAudio(context), neverEqualPolicy()) }
    // The dialog's answer is written straight into hasPerm, so a grant swaps this page to the
    // tuner on the next recomposition.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { hasPerm = it }
    // The resume re-check catches a grant made in the system settings; onPauseOrDispose is empty
    // because nothing here needs releasing.
    LifecycleResumeEffect(Unit) {
        hasPerm = hasRecordAudio(context)
        onPauseOrDispose { }
    }

    if (!hasPerm) {
        // Remembered so the preferences object is looked up once, not on every recomposition.
        val prefs = remember { context.getSharedPreferences("permission_asked", Context.MODE_PRIVATE) }
        // Android's rationale check is false both before the first request and after a permanent
        // denial; this stored flag tells those two cases apart.
        var asked by remember { mutableStateOf(prefs.getBoolean("record_audio", false)) }
        // With no activity the rationale check cannot run, so the button falls back to a normal
        // request.
        val permanentlyDenied = asked && activity != null &&
            !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.RECORD_AUDIO)
        Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
            FactCard("需要录音权限", Icons.Filled.Warning) {
                Text(
                    "调音器要从麦克风采样里算基频，系统只把录音开放给持有录音权限的应用。" +
                        "本页不录音、不保存、不上传。",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                FilledTonalButton(onClick = {
                    if (permanentlyDenied) openAppPermissionSettings(context) else {
                        // The flag is saved and the state updated before launching, so once the
                        // dialog returns, the rationale check is read against asked = true.
                        prefs.edit { putBoolean("record_audio", true) }
                        asked = true
                        launcher.launch(Manifest.permission.RECORD_AUDIO)
                    }
                }) { Text(if (permanentlyDenied) "去系统设置授权" else "申请录音权限") }
                Text(
                    "拒绝不影响其他工具：只有这一页和「分贝仪」「声音频谱」用得到它。",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            AudioPermissionFooter()
        }
        // The early return keeps rememberAudioFrame from being reached until permission is held.
        return
    }

    val frame = rememberAudioFrame(true, true)
    // 只采信纯净度够高时的基频读数，取最近 5 帧中位数压掉单帧抖动
    var recentF0 by remember { mutableStateOf(listOf<Float>()) }
    // Runs once per new frame value; a single unclear or zero-pitch frame empties the history, so
    // an old pitch never outlives silence. Example: f0 = 440 with clarity 0.5 is appended, and
    // only the last five hits are kept.
    LaunchedEffect(frame) {
        val f = frame
        val f0 = f?.fundamentalHz ?: 0f
        val hit = f != null && f0 > 0f && f.clarity > 0.35f
        recentF0 = if (hit) (recentF0 + f0).takeLast(5) else emptyList()
    }
    // For an odd count this is the true median; for an even count it takes the upper middle value,
    // e.g. [438, 440, 441, 445] gives index 2, which is 441.
    val displayHz = recentF0.sorted().let { if (it.isEmpty()) 0f else it[it.size / 2] }
    val note = noteFromHz(displayHz)
    // With no note the offset falls back to 0, which keeps the needle code below on a finite
    // value.
    val cents = note?.third ?: 0f
    val clarity = frame?.clarity ?: 0f
    val tunerWarn = MaterialTheme.colorScheme.primary
    val tunerTrack = MaterialTheme.colorScheme.tertiary
    val tunerBad = MaterialTheme.colorScheme.error

    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        FactCard("拾到的音", Icons.Filled.MusicNote) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    note?.let { "${it.first}${it.second}" } ?: "—",
                    style = MaterialTheme.typography.displayMedium,
                    color = when {
                        note == null -> MaterialTheme.colorScheme.onSurfaceVariant
                        abs(cents) <= 5f -> tunerTrack
                        else -> tunerWarn
                    },
                    fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace,
                )
                Text(
                    note?.let { "  ${fmtOne(it.third)} 音分" } ?: "  等待声音",
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // ±50 音分刻度：指针偏左=低了，偏右=高了，绿色带=±5 音分（人耳几乎听不出差别）
            val tunerFaint = MaterialTheme.colorScheme.onSurfaceVariant
            Canvas(Modifier.fillMaxWidth().height(78.dp)) {
                val cx = size.width / 2f
                // The baseline sits 26 px above the bottom edge, and ±50 cents spans 92% of the
                // width around the centre.
                val midY = size.height - 26f
                val half = size.width * 0.46f
                // Offsets are clamped to ±50. For a width of 1000 px, 25 cents maps to 500 + 0.5 ×
                // 460 = 730, and 80 cents clamps to 960.
                fun xOf(c: Float) = cx + c.coerceIn(-50f, 50f) / 50f * half
                // The in-tune band runs from xOf(-5) to xOf(5); at 1000 px wide that is 454 to
                // 546.
                drawRect(tunerTrack.copy(alpha = 0.18f), topLeft = Offset(xOf(-5f), 6f),
                    size = Size(xOf(5f) - xOf(-5f), midY - 6f))
                // Draws eleven ticks, one every 10 cents. Only -50, 0 and 50 give c % 50 == 0, so
                // those three are drawn longer and thicker.
                for (c in -50..50 step 10) {
                    val x = xOf(c.toFloat())
                    val major = c % 50 == 0
                    drawLine(tunerFaint.copy(alpha = if (major) 0.55f else 0.28f), Offset(x, midY), Offset(x, midY - if (major) 16f else 9f),
                        if (major) 2f else 1f)
                }
                drawLine(tunerTrack.copy(alpha = 0.9f), Offset(size.width / 2f, 6f), Offset(size.width / 2f, midY), 2.5f)
                if (note != null) {
                    val x = xOf(cents)
                    // The needle colour has three bands: within 5 cents uses the track colour,
                    // within 15 the warn colour, and anything wider the error colour. Example: -12
                    // cents is warn.
                    val col = when {
                        abs(cents) <= 5f -> tunerTrack
                        abs(cents) <= 15f -> tunerWarn
                        else -> tunerBad
                    }
                    drawLine(col, Offset(x, midY), Offset(x, 10f), 4f, StrokeCap.Round)
                    drawCircle(col, 6f, Offset(x, midY))
                }
            }
            Text(
                "指针偏左 = 低了，偏右 = 高了。中间绿区是 ±5 音分，人耳大约在这个范围开始听不出差别。",
                style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        FactCard("读数") {
            FactRow("频率", if (displayHz > 0f) "${fmtOne(displayHz)} Hz" else "—")
            // Offsets within ±0.5 cent read as 准 (in tune); e.g. 0.3 gives 准 and 0.7 gives 偏高
            // (sharp).
            FactRow("偏离", note?.let { "${fmtOne(it.third)} 音分 · ${if (it.third > 0.5f) "偏高" else if (it.third < -0.5f) "偏低" else "准"}" } ?: "—")
            // A clarity of 0 means no frame yet and shows a dash; 0.874 is passed on as 87.4.
            DenseFactRow("纯净度", if (clarity > 0f) "${fmtOne(clarity * 100f)}%" else "—")
            // This uses the same 0.35 cut-off as the frame filter, but checks the current frame's
            // clarity rather than the median history.
            Text(
                if (clarity < 0.35f) {
                    "纯净度太低：环境太吵，或者声音不足以构成稳定周期。靠近一点、把乐器拨响一点再试。"
                } else {
                    "纯净度来自自相关归一化峰值。纯音接近 95%，含噪或用拨片轻弹会低一些，只要稳定在 35% 以上读数就可信。"
                },
                style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        FactCard("标准调弦参考", content = { StandardTuningTable() })
        AudioPermissionFooter()
    }
}
